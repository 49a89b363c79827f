package com.welriza.welriza_app;

import provider.FileUriProvider;

/**
 * Declares no members; all behaviour comes from FileUriProvider.
 */
public final class AppUpdateFileProvider extends FileUriProvider {}
