/*
 * Reads one attachment object of the API's reply into a VKAttachment. The "type" string picks the
 * key that holds the details, and only that kind's field is filled; the others stay null. A nested
 * "message" attachment is parsed by VKMessage.parse, so a forwarded message carries its own
 * attachments. Unlisted types keep only type.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attachment of a message. type names it, and the field of that kind holds it; "page" and
 * "wall" carry nothing more.
 */
public class VKAttachment {

    public String type;
    public VKPhoto photo;
    public VKVideo video;
    public VKSticker sticker;
    public VKMessage message;
    public VKAudio audio;
    public VKDocument document;
    public VKLink link;
    public VKGift gift;

    public static VKAttachment parse(JSONObject o) throws JSONException {
        VKAttachment att = new VKAttachment();
        // A missing "type" throws JSONException, which fails the whole message being parsed.
        att.type = o.getString("type");
        // The details sit under a key equal to the type, so type "doc" reads the "doc" object; a
        // is null when that key is absent.
        JSONObject a = o.optJSONObject(att.type);
        switch (att.type) {
            case "photo":
                att.photo = new VKPhoto();
                // optString gives an empty string, not null, when the address is missing.
                att.photo.src_big = a.optString("src_big");
                break;
            case "video":
                att.video = new VKVideo();
                att.video.image_big = a.optString("image_big");
                att.video.player = a.optString("player");
                break;
            case "sticker":
                att.sticker = new VKSticker();
                att.sticker.photo_352 = a.optString("photo_352");
                // Missing sizes read as 0.
                att.sticker.width = a.optInt("width");
                att.sticker.height = a.optInt("height");
                break;
            case "message":
                att.message = VKMessage.parse(a);
                break;
            case "audio":
                att.audio = new VKAudio();
                att.audio.artist = a.optString("artist");
                att.audio.title = a.optString("title");
                break;
            case "doc":
                att.document = new VKDocument();
                att.document.title = a.optString("title");
                att.document.ext = a.optString("ext");
                break;
            case "link":
                att.link = new VKLink();
                att.link.url = a.optString("url");
                break;
            case "gift":
                att.gift = new VKGift();
                att.gift.thumb_256 = a.optString("thumb_256");
                break;
        }
        return att;
    }
}
