/*
 * Subclasses FileProvider without adding anything, so it inherits all provider behaviour.
 */
package com.galbetra.FelizCumpleSobrina;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
