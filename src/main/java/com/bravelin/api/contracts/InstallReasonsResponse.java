/*
 * Response carrying two lists of InstallReason records, one for install reasons and one for
 * install sources, each starting empty.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.InstallReason;

import java.io.Serializable;
import java.util.ArrayList;

public class InstallReasonsResponse extends BaseResponse implements Serializable {
    public ArrayList<InstallReason> install_reasons = new ArrayList<>();
    public ArrayList<InstallReason> install_sources = new ArrayList<>();
}
