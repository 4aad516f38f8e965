package com.belvetec.ang.update

import androidx.core.content.FileProvider

/** FileProvider for update files. */
class UpdateFileProvider : FileProvider()
