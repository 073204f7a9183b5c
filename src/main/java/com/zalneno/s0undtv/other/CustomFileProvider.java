/*
 * Subclass of FileProvider that adds no behaviour; all file sharing comes from the parent.
 */
package com.zalneno.s0undtv.other;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {
}
