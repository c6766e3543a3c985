/*
 * FileProvider subclass that adds nothing and inherits all its behavior.
 */
package com.bravelin;

import androidx.core.content.FileProvider;

public class BaseFileProvider extends FileProvider {

}
