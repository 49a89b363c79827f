package com.welriza.welriza_app;

import androidx.core.content.FileProvider;

/**
 * Declares no members; all behaviour comes from FileProvider.
 */
public final class AppUpdateFileProvider extends FileProvider {}
