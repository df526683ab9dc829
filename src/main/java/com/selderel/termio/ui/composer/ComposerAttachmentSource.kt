package com.selderel.termio.ui.composer

/** 附件来源：图片或文件。 */
enum class ComposerAttachmentSource { PHOTOS, FILES }
