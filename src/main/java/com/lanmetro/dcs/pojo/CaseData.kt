package com.lanmetro.dcs.pojo

import java.io.InputStream

/**
 * One file of a diagnostic case: its form field name, file name, MIME type, length in bytes and
 * content.
 */
class CaseData(val name: String, val fileName: String, val mime: String, val size: Int, val dataStream: InputStream)
