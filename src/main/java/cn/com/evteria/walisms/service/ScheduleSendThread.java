package cn.com.evteria.walisms.service;

/**
 * Sends one scheduled message off the service's looper. A voice-message link in the text
 * (title) makes it a voice message: status 1 with the link and the attachment.
 */
class ScheduleSendThread extends Thread {
    final ScheduleSmsService service;
    final String title;
    final String[] addresses;
    final String content;
    final String ext;
    final long id;

    ScheduleSendThread(ScheduleSmsService service, String title, String[] addresses, String content,
            String ext, long id) {
        this.service = service;
        this.title = title;
        this.addresses = addresses;
        this.content = content;
        this.ext = ext;
        this.id = id;
    }

    @Override
    public void run() {
        service.sendSms(addresses, content, title, ext, title != null ? 1 : 0, id);
    }
}
