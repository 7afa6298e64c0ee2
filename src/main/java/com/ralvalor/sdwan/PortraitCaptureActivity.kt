package com.ralvalor.sdwan

import com.journeyapps.barcodescanner.CaptureActivity

/** Portrait-only scanner. */
class PortraitCaptureActivity : CaptureActivity()
