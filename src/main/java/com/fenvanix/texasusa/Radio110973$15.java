package com.fenvanix.texasusa;

final class Radio110973$15 implements Downloader.DownloadListener {

    final AudioItem item;

    final Radio110973 radio;

    Radio110973$15(Radio110973 radio1, AudioItem audioitem) {
        radio = radio1;

        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastLoadedHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastLoadedHtml = message;
        }
    }

    @Override
    public final void onResult(ApiResult apiresult) {
        Radio110973.access$3100(radio, item, apiresult);
    }
}
