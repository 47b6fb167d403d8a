package com.dalvano.app.core.inkblot

/** The inkblot's stored settings. Nothing reads or writes one yet, so it declares no members. */
interface InkblotSettingsRepository
