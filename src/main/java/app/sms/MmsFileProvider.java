package app.sms;

import androidx.core.content.FileProvider;

/**
 * The PDU files of MMS transfers (cache/mms, res/xml/sms_files.xml), which the platform reads to
 * send and writes when it downloads.
 */
public final class MmsFileProvider extends FileProvider {
}
