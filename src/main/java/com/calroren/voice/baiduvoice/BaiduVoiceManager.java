/*
 * Turns a recorded WAV file into a synthesized MP3 through Baidu's speech services, as RxJava
 * Observables. requestWavFileToTTSVoiceFile chains startRecognizeVoiceToText, which sends the
 * Base64 audio and returns the recognized text, into startConvertTextToTTSVoice, which builds a
 * text2audio URL and downloads the MP3 with PRDownloader. Both steps take the access token from
 * SpUtil through startFetchBaiduToken. Two in-memory maps on the single shared instance remember
 * results, keyed by Md5Helper.md5Decode16 of the file path or of the text and voice settings, so
 * repeated requests skip the network. These maps live only as long as the instance and are never
 * written to storage.
 */
package com.calroren.voice.baiduvoice;

import android.content.Context;
import android.util.Log;

import com.calroren.voice.http.HttpContext;
import com.calroren.voice.http.RxRemoteDataFetcher;
import com.calroren.voice.util.Base64Util;
import com.calroren.voice.util.ConnUtil;
import com.calroren.voice.util.Md5Helper;
import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.util.SpUtil;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaiduVoiceManager {
    //单例
    static BaiduVoiceManager baiduVoiceManager;

    /**
     * The null check and the creation both happen inside the class lock, so threads calling this
     * together get the same instance.
     */
    public static BaiduVoiceManager getInstance() {
        synchronized (BaiduVoiceManager.class) {
            if (baiduVoiceManager == null) {
                baiduVoiceManager = new BaiduVoiceManager();
            }
        }
        return baiduVoiceManager;
    }

    /**
     * Maps the hashed WAV path to its recognized text; filled by saveWavFileRecognizedText after a
     * successful recognition.
     */
    private Map<String, String> wavFileToTextRecordMap = new HashMap<>();
    /**
     * Maps the hashed text-and-voice-settings key to a downloaded MP3 path; filled when a download
     * completes.
     */
    private Map<String, String> textToTTSVoiceLocalFilePathRecordMap = new HashMap<>();

    /**
     * 获取声音文件的识别内容
     * @param localFilePath
     * @return
     */
    private String getWavFileRecognizedText(String localFilePath) {
        // The path is hashed, so the same path always gives the same key, and any change in the
        // path string gives a different entry.
        String md5StringKey = Md5Helper.md5Decode16(localFilePath);

        if (wavFileToTextRecordMap.containsKey(md5StringKey)) {
            return wavFileToTextRecordMap.get(md5StringKey);
        }

        // Returns null on a miss, where the TTS lookup returns an empty string;
        // startRecognizeVoiceToText checks for both null and empty.
        return null;
    }

    /**
     * 保存声音文件的识别内容
     * @param localFilePath
     * @param recognizedText
     */
    public void saveWavFileRecognizedText(String localFilePath, String recognizedText) {
        String md5StringKey = Md5Helper.md5Decode16(localFilePath);
        wavFileToTextRecordMap.put(md5StringKey, recognizedText);
    }

    /**
     * 获取文本转义后的声音文件地址
     * @param text
     * @param peopleType
     * @param voiceSpeed
     * @param voicePitch
     * @return
     */
    private String getTextConvertedTTSVoiceLocalFilePath(String text, int peopleType,
                                                         int voiceSpeed, int voicePitch) {
        // For example, text "hello" with peopleType 3, speed 5 and pitch 9 gives "hello_3_5_9"
        // before hashing, so a changed speed or pitch is not served the earlier file.
        String ttsTextAndPeopleTypeKey = String.format("%s_%d_%d_%d", text, peopleType, voiceSpeed, voicePitch);
        String md5StringKey = Md5Helper.md5Decode16(ttsTextAndPeopleTypeKey);

        if (textToTTSVoiceLocalFilePathRecordMap.containsKey(md5StringKey)) {
            return textToTTSVoiceLocalFilePathRecordMap.get(md5StringKey);
        }

        // An empty string means no cached file, and startConvertTextToTTSVoice then goes on to
        // fetch one.
        return "";
    }

    /**
     * 保存文本转义后的声音文件地址
     * @param text
     * @param peopleType
     * @param voiceSpeed
     * @param voicePitch
     * @param textConvertedTTSVoiceLocalFilePath
     */
    public void saveTextConvertedTTSVoiceLocalFilePath(String text,
                                                        int peopleType,
                                                        int voiceSpeed,
                                                        int voicePitch,
                                                        String textConvertedTTSVoiceLocalFilePath) {
        String ttsTextAndPeopleTypeKey = String.format("%s_%d_%d_%d", text, peopleType, voiceSpeed, voicePitch);
        String md5StringKey = Md5Helper.md5Decode16(ttsTextAndPeopleTypeKey);
        textToTTSVoiceLocalFilePathRecordMap.put(md5StringKey,
                textConvertedTTSVoiceLocalFilePath);
    }

    /**
     * 开始抓取token
     * @param context
     * @return
     */
    private Observable<String> startFetchBaiduToken(final Context context) {
        // Makes no network request: it only wraps the token currently stored by SpUtil, so the
        // token must be saved there before any conversion starts.
        return Observable.just(SpUtil.getBaiduToke(context));
    }

    /**
     * 开始请求百度识别语音
     * @param context
     * @param wavFileLocalFilePath
     * @return
     */
    private Observable<String> startRecognizeVoiceToText(final Context context,
                                                          final String wavFileLocalFilePath) {
        // 判断本地是否识别过
        String recognizedText = getWavFileRecognizedText(wavFileLocalFilePath);
        // A cached non-empty result is returned at once, with no token lookup and no file read.
        if (recognizedText != null && !recognizedText.isEmpty()) {
            return Observable.just(recognizedText);
        }

        return startFetchBaiduToken(context).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String accessToken) throws Exception {

                Log.e("calroren", "文件路径:" + wavFileLocalFilePath);
                // Read inside the flatMap, so an IOException here reaches the subscriber as an
                // error instead of being thrown to the caller.
                byte[] fileContent = getFileContent(wavFileLocalFilePath);
                String fileToStringWithBase64 = base64Encode(fileContent);

                JSONObject jsonPart = new JSONObject();
                // 百度语音识别的 dev_pid
                jsonPart.put("dev_pid", "1537");
                jsonPart.put("format", "wav");
                // These values describe the audio sent, so the file must match them for
                // recognition to work.
                jsonPart.put("rate", 16000);
                jsonPart.put("token", accessToken);
                jsonPart.put("channel", "1");
                jsonPart.put("cuid", "0");
                // The length is that of the raw file bytes, not of the Base64 string placed in
                // "speech".
                jsonPart.put("len", fileContent.length);
                jsonPart.put("speech", fileToStringWithBase64);

                return RxRemoteDataFetcher.getInstance()
                        .fecthBaiduVoiceRecognize(jsonPart).map(new Function<HttpContext<String>, String>() {
                            @Override
                            public String apply(HttpContext<String> stringHttpContext) throws Exception {

                                String mediumResultText = stringHttpContext.responseParsed;
                                // Turns each char of the parsed response back into one Latin-1
                                // byte and decodes those bytes as UTF-8, which restores Chinese
                                // text that had been decoded as Latin-1; for example, the three
                                // chars holding the bytes of one Chinese character become that
                                // single character.
                                String resultText =
                                        new String(mediumResultText.getBytes(StandardCharsets.ISO_8859_1),
                                                "UTF-8").trim();
                                Log.e("calroren",  "playTTSVoice startRecognizeVoiceToText 识别成功，resultText是：" + resultText);
                                // Caching happens only on success, so a failed request is retried
                                // on the next call.
                                saveWavFileRecognizedText(wavFileLocalFilePath, resultText);
                                return resultText;
                            } //解析返回的数据
                        });
            }
        });
    }

    /**
     * 开始文本转TTS声音
     * @param context
     * @param text 内容
     * @param peopleType 发言人
     * @param voiceSpeed 合成的语速
     * @param voicePitch 合成音调
     * @return
     */
    public Observable<String> startConvertTextToTTSVoice(final Context context,
                                                          final String text,
                                                          final int peopleType,
                                                          final int voiceSpeed,
                                                          final int voicePitch) {
        // Whitespace-only text, such as an empty recognition result, emits an empty path and makes
        // no request.
        if (text.trim().isEmpty()) {
            return Observable.just("");
        }
        // 判断声音文件地址是否存在
        String textConvertedTTSVoiceLocalFilePath =
                getTextConvertedTTSVoiceLocalFilePath(text, peopleType, voiceSpeed, voicePitch);
        // A cache hit returns the earlier download path without looking up the token or touching
        // the network.
        if (!textConvertedTTSVoiceLocalFilePath.isEmpty()) {
            return Observable.just(textConvertedTTSVoiceLocalFilePath);
        }
        return startFetchBaiduToken(context).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String accessToken) throws Exception {
                // The text is URL-encoded twice; for example a space becomes "+" on the first pass
                // and "%2B" on the second.
                final String url = String.format("https://tsn.baidu.com/text2audio?lan=zh&ctp=1&cuid=0&tok=%s&tex=%s&per=%d&spd=%d&pit=%d&vol=9&aue=3",
                        accessToken, URLEncoder.encode(URLEncoder.encode(text, "utf8"), "utf8"), peopleType,
                        voiceSpeed, voicePitch);
                final String voiceFileStorageFolder = RbFileHepler.getVoiceFileStorageFolder();
                // The file name is a hash of the full URL, token included, so the same text
                // fetched with a different token gets a different file name.
                final String fileName = String.format("%s.mp3", Md5Helper.md5Decode16(url));
                final String downloadsToFilePath = String.format("%s%s", voiceFileStorageFolder, fileName);
                Observable<String> observable;
                //2.判断是否存在本地
                if (RbFileHepler.isLocalFileExists(downloadsToFilePath)) {
                    Log.e("Calroren","isLocalFileExists");
                    observable = Observable.just(downloadsToFilePath);
                } else {//3.如果不存在，开始下载
                    observable = Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                            // The download starts only when the Observable is subscribed to, and
                            // the path is emitted from the download callback, not from subscribe
                            // itself.
                            PRDownloader.download(url, voiceFileStorageFolder, fileName)
                                    .build()
                                    .start(new OnDownloadListener() {
                                        @Override
                                        public void onDownloadComplete() {
                                            Log.e("Calroren","onDownloadComplete");
                                            // The path is cached before it is emitted, so a repeat
                                            // call with the same text, speaker, speed and pitch
                                            // gets it from memory.
                                            saveTextConvertedTTSVoiceLocalFilePath(text,
                                                    peopleType, voiceSpeed, voicePitch, downloadsToFilePath);
                                            //下载结束，发出文件路径
                                            emitter.onNext(downloadsToFilePath);
                                        }

                                        @Override
                                        public void onError(com.downloader.Error error) {
                                            Log.e("Calroren",error.toString());
                                            // Ends the conversion, so the caller hears of the failure.
                                            emitter.onError(new IOException("语音下载失败"));
                                        }
                                    });
                        }
                    });
                }
                return observable;
            }
        });
    }

    /**
     * 语音转换
     * @param context
     * @param wavFileLocalFilePath
     * @param peopleType 发言人
     * @param voiceSpeed 合成的语速
     * @param voicePitch 合成音调
     */
    public Observable<String> requestWavFileToTTSVoiceFile(final Context context,
                                                           final String wavFileLocalFilePath,
                                                           final int peopleType,
                                                           final int voiceSpeed,
                                                           final int voicePitch) {
        // Recognition always runs first, and its text becomes the input of the TTS step, so any
        // failure in recognition stops the chain before a download begins.
        Log.e("Calroren","requestWavFileToTTSVoiceFile");
        return startRecognizeVoiceToText(context, wavFileLocalFilePath)
                .flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String recognizedText) throws Exception {
                return startConvertTextToTTSVoice(context, recognizedText,
                        peopleType, voiceSpeed, voicePitch);
            }
        });
    }


    /**
     * Reads the whole file into memory; an unreadable file is reported on stderr, and opening it
     * may then throw, which the recognition step passes on as an error.
     */
    private byte[] getFileContent(String filePathName) throws IOException {
        FileInputStream fis = null;
        File file = new File(filePathName);
        if (!file.canRead()) {
            System.err.println("文件不存在或者不可读: " + file.getAbsolutePath());
        }
        byte[] rawContent = null;
        try {
            fis = new FileInputStream(file);
            rawContent = ConnUtil.getInputStreamContent(fis);
        } finally {
            try {
                // The stream is closed in finally whether reading succeeded or failed, and a
                // failure while closing is only printed, not thrown.
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rawContent;
    }

    /**
     * Base64Util returns chars, which are joined into the String used as the "speech" field.
     */
    private String base64Encode(byte[] content) {
        char[] base64Char = Base64Util.encode(content);
        return new String(base64Char);
    }
}
