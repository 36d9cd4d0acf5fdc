/*
 * Asks the platform's MediaCodecList for the device's regular decoders and reports the largest
 * picture size their capabilities allow for one MIME type.
 */
package com.tutk.IOTC;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Queries the device's decoders.
 */
public class MediaCodecUtils {

    /**
     * Largest picture "widthxheight" any decoder of the mime type supports, null when no decoder
     * says.
     */
    public static String getSupportMax(String mime) {
        // Width and height maxima are tracked separately across all matching decoders, so the pair
        // may come from two decoders: one at 4096x2160 and one at 2160x4096 give "4096x4096".
        int maxWidth = 0;
        int maxHeight = 0;
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                // Only entries with video capabilities count; the null check skips the rest.
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (caps != null) {
                    maxWidth = Math.max(maxWidth, caps.getSupportedWidths().getUpper());
                    maxHeight = Math.max(maxHeight, caps.getSupportedHeights().getUpper());
                }
            }
        }
        // With no matching decoder, or none reporting video capabilities, both stay 0 and the
        // result is null.
        return maxWidth > 0 && maxHeight > 0 ? maxWidth + "x" + maxHeight : null;
    }
}
