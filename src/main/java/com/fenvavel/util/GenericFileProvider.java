package com.fenvavel.util;

import androidx.core.content.FileProvider;

/**
 * Empty subclass of FileProvider.
 */
public class GenericFileProvider extends FileProvider {

}
