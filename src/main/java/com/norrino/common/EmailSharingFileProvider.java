package com.norrino.common;

import androidx.core.content.FileProvider;

/**
 * FileProvider subclass used for sharing files via email.
 */
public class EmailSharingFileProvider extends FileProvider {
}
