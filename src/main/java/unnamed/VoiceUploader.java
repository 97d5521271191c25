/*
 * Uploads one recorded audio clip by HTTP POST to an endpoint whose query carries the declared
 * file length, fixed client parameters and, when stored, the user's UID. The URL is built once in
 * the constructor, so a UID stored later is not picked up by an existing uploader.
 */
package unnamed;

import android.content.Context;

import com.evteria.walisms.ui.PreferenceStore;

public class VoiceUploader {
    private Context context;
    private final int fileLength;
    private String sessionName = "QAudioSmsSession";
    private String uploadUrl;

    public VoiceUploader(Context context, int fileLength) {
        this.context = context;
        this.fileLength = fileLength;
        buildUploadUrl();
    }

    private void buildUploadUrl() {
        this.uploadUrl = String.format("http://wap.voice-sms.example/common/prog/upload_voice_msg.php?FILE_LENGTH=%d&BID=311&CLIENT_VERSION=%s", Integer.valueOf(this.fileLength), "ANDROIDWLDX_3.8.0");
        String uuid = PreferenceStore.getInstance(this.context).getString("UID");
        // The UUID parameter is added only when the preference store holds a UID value.
        if (uuid != null) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(this.uploadUrl).append("&UUID=").append(uuid);
            this.uploadUrl = sb.toString();
        }
    }

    public PrefixedMessage upload(byte[] audio) {
        try {
            HttpRequest2 req = HttpRequest2.create(this.uploadUrl, HttpRequest2.HttpMethod.POST, audio, "audio/amr");
            LookupResult rsp = HttpUtils.download(this.context, req);
            // Only a 200 response with a non-empty body is parsed; any other response, or any
            // exception, including a parse failure, gives null.
            if (rsp != null && rsp.getCode() == 200 && rsp.getData().length > 0) {
                PrefixedMessage msgBlob = new PrefixedMessage();
                msgBlob.parse(rsp.getData());
                return msgBlob;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
