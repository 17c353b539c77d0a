package app.sms;

import androidx.core.content.FileProvider;

import com.ixvoro.pass.R;

/**
 * The PDU files of MMS transfers (cache/mms), which the platform reads to send and writes when
 * it downloads.
 */
public final class MmsFileProvider extends FileProvider {
    public MmsFileProvider() {
        super(R.xml.sms_files);
    }
}
