package com.bravelin.api.contracts;

import java.io.Serializable;

/**
 * Body of the old register endpoint (AppicClient.register).
 */
public class RegisterContract extends BaseContract implements Serializable {
}
