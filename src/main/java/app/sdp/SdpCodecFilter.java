/*
 * Rewrites an SDP string so that each audio and video media section offers the payload types
 * accepted by the SDK codec configuration, in its preferred order, and can copy an a=crypto
 * attribute from the audio level to the video level. setPreferredCodecs splits the SDP on "m=".
 * For each audio or video section whose configured list is non-empty, an order step parses the
 * a=rtpmap lines into CodecEntry values and groups those whose encoding name matches a configured
 * codec enum. A build step then turns these groups into a space-separated payload-type list, and
 * applyCodecList writes that list into the m-line and deletes the rtpmap, fmtp and rtcp-fb lines
 * of the payload types left out. Preference order and accepted codecs both come from the SdkConfig
 * singleton, read on every call.
 */
package app.sdp;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import com.ixroto.mobile.api.utilities.LogManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdk.call.CodecConfig;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Filters the media codecs of the SDP
 *
 */
public final class SdpCodecFilter {

    private final String logTag = "WebRTC.SDPAdaptor";

    /**
     * Prefix that ensureCryptoLine matches, case-sensitively, against the video and audio level
     * lines to find the crypto attribute.
     */
    private final String cryptoLine = "a=crypto";

    /**
     * Linear scan that returns true at the first line carrying the prefix. The comparison is
     * case-sensitive because ignoreCase is false, and an empty list gives false.
     */
    private boolean hasLineStartingWith(ArrayList<String> lines, String prefix) {
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            String line = it.next();
            if (StringsKt.startsWith(line, prefix, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasLineStartingWith, but it returns the first matching line itself. With
     * several a=crypto lines only the first one is ever used, and null means no line matched.
     */
    private String findLineStartingWith(ArrayList<String> lines, String prefix) {
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            String line = it.next();
            if (StringsKt.startsWith(line, prefix, false)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Appends "\n" after every line, including the last, so [a, b] gives "a\nb\n".
     * ensureCryptoLine builds both the old and the new video block this way, so the two texts
     * differ only by the appended line.
     */
    private String joinLines(ArrayList<String> lines) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Parses every a=rtpmap line of one audio section into a CodecEntry. Each entry goes either
     * into codecsByType, keyed by the matching CodecConfig.AudioCodec, or into otherCodecs.
     * Example: "a=rtpmap:111 opus/48000/2" splits on ":" into "111 opus/48000/2", on " " into
     * "111" and "opus/48000/2", and on "/" into name "opus" and clock rate 48000. A line with too
     * few parts or a non-numeric number is skipped rather than failing the whole call.
     */
    private String orderAudioCodecs(String section, String codecFilter) {
        HashMap<CodecConfig.AudioCodec, ArrayList<CodecEntry>> codecsByType = new HashMap<>();
        ArrayList<CodecEntry> otherCodecs = new ArrayList<>();
        // Because "." stops at line terminators, each match runs from "a=rtpmap:" to the end of
        // its line and does not include the CR.
        Matcher matcher = Pattern.compile("a=rtpmap:.*").matcher(section);
        while (matcher.find()) {
            String line = matcher.group();
            List<String> colonParts = new Regex(":").split(line, 0);
            List<String> colonTokens;
            // Trailing empty tokens are dropped, as String.split does
            trim: {
                if (!colonParts.isEmpty()) {
                    ListIterator<String> iterator = colonParts.listIterator(colonParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            // nextIndex() + 1 is the count of tokens up to and including the last
                            // non-empty one, so ["a", "b", "", ""] keeps the first 2.
                            colonTokens = CollectionsKt.take(colonParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                colonTokens = CollectionsKt.emptyList();
            }
            // A line without a colon has no rtpmap body, so there is nothing to parse.
            if (colonTokens.size() < 2) {
                continue;
            }
            // Token 1 is the whole rtpmap body, for example "111 opus/48000/2".
            String rtpmap = colonTokens.toArray(new String[0])[1];
            List<String> spaceParts = new Regex(" ").split(rtpmap, 0);
            List<String> spaceTokens;
            trim: {
                if (!spaceParts.isEmpty()) {
                    ListIterator<String> iterator = spaceParts.listIterator(spaceParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            spaceTokens = CollectionsKt.take(spaceParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                spaceTokens = CollectionsKt.emptyList();
            }
            // Both the payload type and the encoding field must be present, for example "111" and
            // "opus/48000/2".
            if (spaceTokens.size() < 2) {
                continue;
            }
            String encoding = spaceTokens.toArray(new String[0])[1];
            List<String> slashParts = new Regex("/").split(encoding, 0);
            List<String> slashTokens;
            trim: {
                if (!slashParts.isEmpty()) {
                    ListIterator<String> iterator = slashParts.listIterator(slashParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            slashTokens = CollectionsKt.take(slashParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                slashTokens = CollectionsKt.emptyList();
            }
            if (slashTokens.isEmpty()) {
                continue;
            }
            // Token 0 of the encoding field is the codec name as written, for example "opus".
            String codecName = slashTokens.toArray(new String[0])[0];
            // Repeats the same space split as above; token 0 of the body is the payload type.
            List<String> payloadParts = new Regex(" ").split(rtpmap, 0);
            List<String> payloadTokens;
            trim: {
                if (!payloadParts.isEmpty()) {
                    ListIterator<String> iterator = payloadParts.listIterator(payloadParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            payloadTokens = CollectionsKt.take(payloadParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                payloadTokens = CollectionsKt.emptyList();
            }
            int payloadType;
            try {
                // A non-numeric payload type such as "abc" skips this line.
                payloadType = Integer.parseInt(payloadTokens.toArray(new String[0])[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            List<String> rateSpaceParts = new Regex(" ").split(rtpmap, 0);
            List<String> rateSpaceTokens;
            trim: {
                if (!rateSpaceParts.isEmpty()) {
                    ListIterator<String> iterator = rateSpaceParts.listIterator(rateSpaceParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            rateSpaceTokens = CollectionsKt.take(rateSpaceParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                rateSpaceTokens = CollectionsKt.emptyList();
            }
            // Index 1 is present here because the identical split already passed the size check
            // above.
            String rateEncoding = rateSpaceTokens.toArray(new String[0])[1];
            List<String> rateParts = new Regex("/").split(rateEncoding, 0);
            List<String> rateTokens;
            trim: {
                if (!rateParts.isEmpty()) {
                    ListIterator<String> iterator = rateParts.listIterator(rateParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            rateTokens = CollectionsKt.take(rateParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                rateTokens = CollectionsKt.emptyList();
            }
            // An encoding with no "/" carries no clock rate, so an entry such as "opus" alone is
            // dropped.
            if (rateTokens.size() < 2) {
                continue;
            }
            int clockRate;
            try {
                clockRate = Integer.parseInt(rateTokens.toArray(new String[0])[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            CodecEntry codecEntry = new CodecEntry(codecName, payloadType, clockRate);
            // Matching looks only at the encoding name and ignores case; clock rate and channel
            // count play no part.
            CodecConfig.AudioCodec audioCodec = findAudioCodec(codecEntry.getCodecName());
            if (audioCodec == null) {
                // An unrecognised codec passes only if codecFilter ends with its whole encoding
                // field, compared case-sensitively. With codecFilter "x telephone-event/8000",
                // "126 telephone-event/8000" is kept but "110 telephone-event/48000" is dropped. A
                // null filter keeps every unrecognised codec as a candidate.
                if (codecFilter != null) {
                    List<String> filterColonParts = new Regex(":").split(line, 0);
                    List<String> filterColonTokens;
                    trim: {
                        if (!filterColonParts.isEmpty()) {
                            ListIterator<String> iterator = filterColonParts.listIterator(filterColonParts.size());
                            while (iterator.hasPrevious()) {
                                if (iterator.previous().length() != 0) {
                                    filterColonTokens = CollectionsKt.take(filterColonParts, iterator.nextIndex() + 1);
                                    break trim;
                                }
                            }
                        }
                        filterColonTokens = CollectionsKt.emptyList();
                    }
                    String filterRtpmap = filterColonTokens.toArray(new String[0])[1];
                    List<String> filterSpaceParts = new Regex(" ").split(filterRtpmap, 0);
                    List<String> filterSpaceTokens;
                    trim: {
                        if (!filterSpaceParts.isEmpty()) {
                            ListIterator<String> iterator = filterSpaceParts.listIterator(filterSpaceParts.size());
                            while (iterator.hasPrevious()) {
                                if (iterator.previous().length() != 0) {
                                    filterSpaceTokens = CollectionsKt.take(filterSpaceParts, iterator.nextIndex() + 1);
                                    break trim;
                                }
                            }
                        }
                        filterSpaceTokens = CollectionsKt.emptyList();
                    }
                    if (!StringsKt.endsWith(codecFilter, filterSpaceTokens.toArray(new String[0])[1], false)) {
                        continue;
                    }
                }
                otherCodecs.add(codecEntry);
            } else {
                // Several payload types of the same codec share one list and keep the order in
                // which their rtpmap lines appear.
                if (!codecsByType.containsKey(audioCodec)) {
                    codecsByType.put(audioCodec, new ArrayList<CodecEntry>());
                }
                ArrayList<CodecEntry> entries = codecsByType.get(audioCodec);
                if (entries != null) {
                    entries.add(codecEntry);
                }
            }
        }
        // The grouped entries are only ordered and filtered later, against the configured codec
        // list.
        return buildAudioCodecList(codecsByType, otherCodecs);
    }

    /**
     * Writes codecList into the section's media line and removes the attribute lines of payload
     * types that are not in it. Allowed types are compared as text with the rtpmap payload
     * numbers. An empty codecList gives no allowed types, so every payload type that has an rtpmap
     * line is stripped.
     */
    private String applyCodecList(boolean isAudio, String section, String codecList) {
        List<String> codecParts = new Regex(" ").split(codecList, 0);
        List<String> codecTokens;
        // Trailing empty tokens are dropped, as String.split does
        trim: {
            if (!codecParts.isEmpty()) {
                ListIterator<String> iterator = codecParts.listIterator(codecParts.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        codecTokens = CollectionsKt.take(codecParts, iterator.nextIndex() + 1);
                        break trim;
                    }
                }
            }
            codecTokens = CollectionsKt.emptyList();
        }
        String[] codecArray = codecTokens.toArray(new String[0]);
        // This list serves only for the contains checks below.
        List<String> allowedPayloadTypes = Arrays.asList(Arrays.copyOf(codecArray, codecArray.length));
        // Without MULTILINE, "^" anchors at the start of the section only, so there is at most one
        // match. That match is the m-line text that follows the "m=" removed by
        // setPreferredCodecs.
        Matcher matcher = Pattern.compile(isAudio ? "^audio.*" : "^video.*").matcher(section);
        String result = section;
        while (matcher.find()) {
            String mediaLine = matcher.group();
            List<String> mediaParts = new Regex(" ").split(mediaLine, 0);
            List<String> mediaTokens;
            trim: {
                if (!mediaParts.isEmpty()) {
                    ListIterator<String> iterator = mediaParts.listIterator(mediaParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            mediaTokens = CollectionsKt.take(mediaParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                mediaTokens = CollectionsKt.emptyList();
            }
            String[] fields = mediaTokens.toArray(new String[0]);
            // With fewer than three fields there is no port or protocol to keep, so the line is
            // left alone. Otherwise "audio 9 UDP/TLS/RTP/SAVPF 111 103 0" with codecList "111 0"
            // becomes "audio 9 UDP/TLS/RTP/SAVPF 111 0", and the CR after it is kept.
            if (fields.length < 3) {
                continue;
            }
            // Keep media type, port and protocol, replace the payload type list
            result = StringsKt.replace(result, mediaLine, fields[0] + " " + fields[1] + " " + fields[2] + " " + codecList, false);
        }
        // The matcher scans the text as it stood after the m-line rewrite. Later removals create
        // new strings, so each of those rtpmap lines is still visited exactly once while result
        // shrinks.
        Matcher rtpmapMatcher = Pattern.compile("a=rtpmap:.*").matcher(result);
        while (rtpmapMatcher.find()) {
            String line = rtpmapMatcher.group();
            List<String> colonParts = new Regex(":").split(line, 0);
            List<String> colonTokens;
            trim: {
                if (!colonParts.isEmpty()) {
                    ListIterator<String> iterator = colonParts.listIterator(colonParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            colonTokens = CollectionsKt.take(colonParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                colonTokens = CollectionsKt.emptyList();
            }
            if (colonTokens.size() < 2) {
                continue;
            }
            String rtpmap = colonTokens.toArray(new String[0])[1];
            List<String> spaceParts = new Regex(" ").split(rtpmap, 0);
            List<String> spaceTokens;
            trim: {
                if (!spaceParts.isEmpty()) {
                    ListIterator<String> iterator = spaceParts.listIterator(spaceParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            spaceTokens = CollectionsKt.take(spaceParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                spaceTokens = CollectionsKt.emptyList();
            }
            if (spaceTokens.isEmpty()) {
                continue;
            }
            // The payload type stays as text so it can be compared with the allowed list.
            String payloadType = spaceTokens.toArray(new String[0])[0];
            if (!allowedPayloadTypes.contains(payloadType)) {
                // Remove every attribute line of the dropped payload type
                Matcher attributeMatcher = Pattern.compile("a=(rtpmap|fmtp|rtcp-fb):" + Pattern.quote(payloadType) + "\\s.*").matcher(result);
                // The rtpmap, fmtp and rtcp-fb lines of the payload type are collected, e.g.
                // "a=fmtp:97 apt=96" when pt is 97. Other lines naming the number after a colon,
                // such as "a=rtcp:9 IN IP4 0.0.0.0" for pt 9, stay.
                ArrayList<String> attributeLines = new ArrayList<>();
                // Pattern.quote keeps the number literal, and \s requires whitespace right after
                // it. So payload type 9 does not also pick up "a=rtpmap:96 ...".
                while (attributeMatcher.find()) {
                    attributeLines.add(attributeMatcher.group());
                }
                Iterator<String> it = attributeLines.iterator();
                while (it.hasNext()) {
                    // Each line is removed together with its CRLF so no blank line is left. A line
                    // that is not followed by CRLF does not match this literal text and stays.
                    // replace removes every identical copy of the line.
                    result = StringsKt.replace(result, it.next() + "\r\n", "", false);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first AudioCodec constant whose name, split on "_", has a second part equal to
     * codecName ignoring case. Returns null when no constant matches. Parts after a second
     * underscore are never compared.
     */
    private CodecConfig.AudioCodec findAudioCodec(String codecName) {
        for (CodecConfig.AudioCodec audioCodec : CodecConfig.AudioCodec.values()) {
            List<String> nameParts = new Regex("_").split(audioCodec.name(), 0);
            List<String> nameTokens;
            trim: {
                if (!nameParts.isEmpty()) {
                    ListIterator<String> iterator = nameParts.listIterator(nameParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            nameTokens = CollectionsKt.take(nameParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                nameTokens = CollectionsKt.emptyList();
            }
            if (StringsKt.equals(nameTokens.toArray(new String[0])[1], codecName, true)) {
                return audioCodec;
            }
        }
        return null;
    }

    /**
     * Builds the preferred payload-type list in two passes. First, in the order of the configured
     * audioCodecs, it adds every payload type parsed for that codec; then it adds each other codec
     * whose clock rate equals that of a chosen one. Example: a config whose only codec matches
     * opus, with opus 111/48000, telephone-event 110/48000 and telephone-event 126/8000, gives
     * "111 110". Recognised codecs missing from the configuration are left out entirely and lend
     * no clock rate.
     */
    private String buildAudioCodecList(HashMap<CodecConfig.AudioCodec, ArrayList<CodecEntry>> codecsByType, ArrayList<CodecEntry> otherCodecs) {
        StringBuilder codecList = new StringBuilder();
        ArrayList<Integer> clockRates = new ArrayList<>();
        for (CodecConfig.AudioCodec audioCodec : SdkConfig.getInstance().getCodecConfig().audioCodecs) {
            // Configured codecs that did not appear in the section are skipped.
            if (codecsByType.get(audioCodec) != null && codecsByType.containsKey(audioCodec)) {
                ArrayList<CodecEntry> entries = codecsByType.get(audioCodec);
                if (entries != null) {
                    for (CodecEntry codecEntry : entries) {
                        codecList.append(codecEntry.getPayloadType());
                        codecList.append(" ");
                        clockRates.add(Integer.valueOf(codecEntry.getClockRate()));
                    }
                }
            }
        }
        Iterator<CodecEntry> it = otherCodecs.iterator();
        while (it.hasNext()) {
            CodecEntry codecEntry = it.next();
            // Keeps other codecs that run at a clock rate already in use. If no configured codec
            // was found, clockRates is empty and nothing is added here.
            if (clockRates.contains(Integer.valueOf(codecEntry.getClockRate()))) {
                codecList.append(codecEntry.getPayloadType());
                codecList.append(" ");
            }
        }
        String codecListString = codecList.toString();
        // Trim whitespace from both ends
        int end = codecListString.length() - 1;
        int start = 0;
        int fromEnd = 0;
        // Two-phase scan. While fromEnd is 0, start moves past leading characters <= ' '; the
        // first other character sets fromEnd to 1, and then end moves back past trailing ones.
        // All-whitespace input ends with start > end and an empty result, and an empty string
        // skips the loop.
        while (start <= end) {
            boolean isWhitespace = false;
            int index = fromEnd == 0 ? start : end;
            if (codecListString.charAt(index) <= ' ') {
                isWhitespace = true;
            }
            if (fromEnd != 0) {
                if (!isWhitespace) {
                    break;
                }
                end--;
            } else if (isWhitespace) {
                start++;
            } else {
                fromEnd = 1;
            }
        }
        // Uses end + 1 because the end index of subSequence is exclusive. For "111 110 " the scan
        // stops at start 0 and end 6, giving "111 110".
        return codecListString.subSequence(start, end + 1).toString();
    }

    /**
     * Video counterpart of orderAudioCodecs, with the same parsing, skips and codecFilter rule,
     * keyed by CodecConfig.VideoCodec. It also passes the raw section on, so the build step can
     * read fmtp apt lines and red rtpmap lines.
     */
    private String orderVideoCodecs(String section, String codecFilter) {
        HashMap<CodecConfig.VideoCodec, ArrayList<CodecEntry>> codecsByType = new HashMap<>();
        ArrayList<CodecEntry> otherCodecs = new ArrayList<>();
        Matcher matcher = Pattern.compile("a=rtpmap:.*").matcher(section);
        while (matcher.find()) {
            String line = matcher.group();
            List<String> colonParts = new Regex(":").split(line, 0);
            List<String> colonTokens;
            // Trailing empty tokens are dropped, as String.split does
            trim: {
                if (!colonParts.isEmpty()) {
                    ListIterator<String> iterator = colonParts.listIterator(colonParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            colonTokens = CollectionsKt.take(colonParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                colonTokens = CollectionsKt.emptyList();
            }
            if (colonTokens.size() < 2) {
                continue;
            }
            String rtpmap = colonTokens.toArray(new String[0])[1];
            List<String> spaceParts = new Regex(" ").split(rtpmap, 0);
            List<String> spaceTokens;
            trim: {
                if (!spaceParts.isEmpty()) {
                    ListIterator<String> iterator = spaceParts.listIterator(spaceParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            spaceTokens = CollectionsKt.take(spaceParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                spaceTokens = CollectionsKt.emptyList();
            }
            // An rtpmap body with no encoding field after the payload type is skipped.
            if (spaceTokens.size() < 2) {
                continue;
            }
            String encoding = spaceTokens.toArray(new String[0])[1];
            List<String> slashParts = new Regex("/").split(encoding, 0);
            List<String> slashTokens;
            trim: {
                if (!slashParts.isEmpty()) {
                    ListIterator<String> iterator = slashParts.listIterator(slashParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            slashTokens = CollectionsKt.take(slashParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                slashTokens = CollectionsKt.emptyList();
            }
            if (slashTokens.isEmpty()) {
                continue;
            }
            String codecName = slashTokens.toArray(new String[0])[0];
            List<String> payloadParts = new Regex(" ").split(rtpmap, 0);
            List<String> payloadTokens;
            trim: {
                if (!payloadParts.isEmpty()) {
                    ListIterator<String> iterator = payloadParts.listIterator(payloadParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            payloadTokens = CollectionsKt.take(payloadParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                payloadTokens = CollectionsKt.emptyList();
            }
            int payloadType;
            try {
                payloadType = Integer.parseInt(payloadTokens.toArray(new String[0])[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            List<String> rateSpaceParts = new Regex(" ").split(rtpmap, 0);
            List<String> rateSpaceTokens;
            trim: {
                if (!rateSpaceParts.isEmpty()) {
                    ListIterator<String> iterator = rateSpaceParts.listIterator(rateSpaceParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            rateSpaceTokens = CollectionsKt.take(rateSpaceParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                rateSpaceTokens = CollectionsKt.emptyList();
            }
            String rateEncoding = rateSpaceTokens.toArray(new String[0])[1];
            List<String> rateParts = new Regex("/").split(rateEncoding, 0);
            List<String> rateTokens;
            trim: {
                if (!rateParts.isEmpty()) {
                    ListIterator<String> iterator = rateParts.listIterator(rateParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            rateTokens = CollectionsKt.take(rateParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                rateTokens = CollectionsKt.emptyList();
            }
            if (rateTokens.size() < 2) {
                continue;
            }
            int clockRate;
            try {
                clockRate = Integer.parseInt(rateTokens.toArray(new String[0])[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            CodecEntry codecEntry = new CodecEntry(codecName, payloadType, clockRate);
            CodecConfig.VideoCodec videoCodec = findVideoCodec(codecEntry.getCodecName());
            if (videoCodec == null) {
                // An unrecognised codec such as rtx becomes a candidate only if codecFilter ends
                // with its encoding field, for example "rtx/90000". Red payload types are still
                // listed later, because the RED scan in buildVideoCodecList reads the section
                // directly.
                if (codecFilter != null) {
                    List<String> filterColonParts = new Regex(":").split(line, 0);
                    List<String> filterColonTokens;
                    trim: {
                        if (!filterColonParts.isEmpty()) {
                            ListIterator<String> iterator = filterColonParts.listIterator(filterColonParts.size());
                            while (iterator.hasPrevious()) {
                                if (iterator.previous().length() != 0) {
                                    filterColonTokens = CollectionsKt.take(filterColonParts, iterator.nextIndex() + 1);
                                    break trim;
                                }
                            }
                        }
                        filterColonTokens = CollectionsKt.emptyList();
                    }
                    String filterRtpmap = filterColonTokens.toArray(new String[0])[1];
                    List<String> filterSpaceParts = new Regex(" ").split(filterRtpmap, 0);
                    List<String> filterSpaceTokens;
                    trim: {
                        if (!filterSpaceParts.isEmpty()) {
                            ListIterator<String> iterator = filterSpaceParts.listIterator(filterSpaceParts.size());
                            while (iterator.hasPrevious()) {
                                if (iterator.previous().length() != 0) {
                                    filterSpaceTokens = CollectionsKt.take(filterSpaceParts, iterator.nextIndex() + 1);
                                    break trim;
                                }
                            }
                        }
                        filterSpaceTokens = CollectionsKt.emptyList();
                    }
                    if (!StringsKt.endsWith(codecFilter, filterSpaceTokens.toArray(new String[0])[1], false)) {
                        continue;
                    }
                }
                otherCodecs.add(codecEntry);
            } else {
                if (!codecsByType.containsKey(videoCodec)) {
                    codecsByType.put(videoCodec, new ArrayList<CodecEntry>());
                }
                ArrayList<CodecEntry> entries = codecsByType.get(videoCodec);
                if (entries != null) {
                    entries.add(codecEntry);
                }
            }
        }
        return buildVideoCodecList(section, codecsByType, otherCodecs);
    }

    /**
     * Same name match as findAudioCodec, applied to the VideoCodec constants.
     */
    private CodecConfig.VideoCodec findVideoCodec(String codecName) {
        for (CodecConfig.VideoCodec videoCodec : CodecConfig.VideoCodec.values()) {
            List<String> nameParts = new Regex("_").split(videoCodec.name(), 0);
            List<String> nameTokens;
            trim: {
                if (!nameParts.isEmpty()) {
                    ListIterator<String> iterator = nameParts.listIterator(nameParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            nameTokens = CollectionsKt.take(nameParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                nameTokens = CollectionsKt.emptyList();
            }
            if (StringsKt.equals(nameTokens.toArray(new String[0])[1], codecName, true)) {
                return videoCodec;
            }
        }
        return null;
    }

    /**
     * Orders video payload types in three groups. First come configured codecs in config order;
     * then other codecs, kept either by clock rate or as an apt target of a chosen codec; finally
     * each red payload type followed by the payload types whose fmtp apt points at it.
     */
    private String buildVideoCodecList(String section, HashMap<CodecConfig.VideoCodec, ArrayList<CodecEntry>> codecsByType, ArrayList<CodecEntry> otherCodecs) {
        StringBuilder codecList = new StringBuilder();
        ArrayList<Integer> clockRates = new ArrayList<>();
        ArrayList<Integer> retransmissionPayloadTypes = new ArrayList<>();
        // Config order decides preference, and within one codec the rtpmap order is kept.
        for (CodecConfig.VideoCodec videoCodec : SdkConfig.getInstance().getCodecConfig().videoCodecs) {
            if (codecsByType.get(videoCodec) != null && codecsByType.containsKey(videoCodec)) {
                ArrayList<CodecEntry> entries = codecsByType.get(videoCodec);
                if (entries != null) {
                    for (CodecEntry codecEntry : entries) {
                        codecList.append(codecEntry.getPayloadType());
                        codecList.append(" ");
                        clockRates.add(Integer.valueOf(codecEntry.getClockRate()));
                        // Payload types whose apt points at this codec
                        Matcher matcher = Pattern.compile("a=fmtp:(.+?) apt=" + codecEntry.getPayloadType() + "[\\r|\\r\\n]").matcher(section);
                        while (matcher.find()) {
                            String aptPayloadType = matcher.group(1);
                            try {
                                // A lazily captured group that is not a plain number, such as "97
                                // x" from "a=fmtp:97 x apt=96", is ignored by the catch.
                                retransmissionPayloadTypes.add(Integer.valueOf(Integer.parseInt(aptPayloadType)));
                            } catch (NumberFormatException e) {
                                // Not a payload type number, ignore this line
                            }
                        }
                    }
                }
            }
        }
        // rtx and red entries never join through the clock-rate test: red ones are added by the
        // RED scan below, and rtx ones, like any other unrecognised entry, when their payload type
        // was collected from an apt line of a chosen codec.
        Iterator<CodecEntry> it = otherCodecs.iterator();
        while (it.hasNext()) {
            CodecEntry codecEntry = it.next();
            if (!Intrinsics.areEqual(codecEntry.getCodecName(), "rtx") && !Intrinsics.areEqual(codecEntry.getCodecName(), "red")) {
                if (clockRates.contains(Integer.valueOf(codecEntry.getClockRate()))) {
                    codecList.append(codecEntry.getPayloadType());
                    codecList.append(" ");
                }
            }
            // This check runs separately from the clock-rate test. An rtx entry with payload type
            // 97 is listed when "a=fmtp:97 apt=96" referred to a chosen payload type 96.
            if (retransmissionPayloadTypes.contains(Integer.valueOf(codecEntry.getPayloadType()))) {
                codecList.append(codecEntry.getPayloadType());
                codecList.append(" ");
            }
        }
        // The lookbehind and lookahead leave only the text between "a=rtpmap:" and the whitespace
        // before "red", for example "100" from "a=rtpmap:100 red/90000". Red types are added
        // whether or not any configured codec was found.
        Matcher redMatcher = Pattern.compile("(?<=a=rtpmap:).*?(?=\\sred)").matcher(section);
        while (redMatcher.find()) {
            codecList.append(redMatcher.group(0));
            codecList.append(" ");
            // For red payload type 100 this picks "101" from "a=fmtp:101 apt=100", so the types
            // that refer to a red type follow it directly.
            Matcher redAptMatcher = Pattern.compile("(?<=a=fmtp:).*?(?=\\sapt=" + Pattern.quote(redMatcher.group(0)) + ")").matcher(section);
            while (redAptMatcher.find()) {
                codecList.append(redAptMatcher.group(0));
                codecList.append(" ");
            }
        }
        String codecListString = codecList.toString();
        // Trim whitespace from both ends
        int end = codecListString.length() - 1;
        int start = 0;
        int fromEnd = 0;
        // Same two-phase whitespace trim as in buildAudioCodecList.
        while (start <= end) {
            boolean isWhitespace = false;
            int index = fromEnd == 0 ? start : end;
            if (codecListString.charAt(index) <= ' ') {
                isWhitespace = true;
            }
            if (fromEnd != 0) {
                if (!isWhitespace) {
                    break;
                }
                end--;
            } else if (isWhitespace) {
                start++;
            } else {
                fromEnd = 1;
            }
        }
        return codecListString.subSequence(start, end + 1).toString();
    }

    /**
     * When the video level has lines but none begins with a=crypto, appends the first a=crypto
     * line of the audio level after the last video line. Old and new blocks are both built with
     * joinLines and swapped with a literal replace, so the SDP changes only where the "\n"-joined
     * video lines occur verbatim. A null or empty video level, or one that already has the
     * attribute, returns origSdp as given.
     */
    public final String ensureCryptoLine(String origSdp) {
        String[] levelLines = SdpParser.INSTANCE.getLevelLines(origSdp, SdpDescription.Level.VIDEO);
        if (!(levelLines == null || levelLines.length == 0)) {
            ArrayList<String> videoLines = new ArrayList<>(Arrays.asList(Arrays.copyOf(levelLines, levelLines.length)));
            if (!hasLineStartingWith(videoLines, this.cryptoLine)) {
                LogManager.log(LogLevel.WARNING, this.logTag, "SDP does not contain any " + this.cryptoLine + " line in video level");
                String[] audioLevelLines = SdpParser.INSTANCE.getLevelLines(origSdp, SdpDescription.Level.AUDIO);
                String cryptoAttribute = null;
                ArrayList<String> audioLines;
                if (audioLevelLines != null) {
                    audioLines = new ArrayList<>(Arrays.asList(Arrays.copyOf(audioLevelLines, audioLevelLines.length)));
                } else {
                    audioLines = null;
                }
                if (audioLines != null) {
                    cryptoAttribute = findLineStartingWith(audioLines, this.cryptoLine);
                }
                // If the audio level has no a=crypto line, or there is no audio level at all, only
                // a warning is logged.
                if (cryptoAttribute != null) {
                    ArrayList<String> extendedVideoLines = new ArrayList<>(videoLines);
                    extendedVideoLines.add(cryptoAttribute);
                    origSdp = StringsKt.replace(origSdp, joinLines(videoLines), joinLines(extendedVideoLines), false);
                    LogManager.log(LogLevel.INFO, this.logTag, this.cryptoLine + "  is added to video level of SDP");
                    videoLines.add(cryptoAttribute);
                } else {
                    LogManager.log(LogLevel.WARNING, this.logTag, this.cryptoLine + " can not be added to video level of SDP");
                }
            }
        }
        return origSdp;
    }

    /**
     * Entry point. Splitting on every "m=" makes token 0 the session part and each later token one
     * media section that starts with its media type, for example "audio 9 ...". Audio and video
     * sections are rewritten only when the matching configured list is non-null and non-empty.
     * Other sections and the session part pass through unchanged.
     */
    public final String setPreferredCodecs(String sdp, String codecFilter) {
        LogManager.log(LogLevel.INFO, this.logTag, "Setting preferred codecs");
        String[] sections;
        if (sdp != null) {
            List<String> sectionParts = new Regex("m=").split(sdp, 0);
            List<String> sectionTokens;
            // Trailing empty tokens are dropped, as String.split does
            trim: {
                if (!sectionParts.isEmpty()) {
                    ListIterator<String> iterator = sectionParts.listIterator(sectionParts.size());
                    while (iterator.hasPrevious()) {
                        if (iterator.previous().length() != 0) {
                            sectionTokens = CollectionsKt.take(sectionParts, iterator.nextIndex() + 1);
                            break trim;
                        }
                    }
                }
                sectionTokens = CollectionsKt.emptyList();
            }
            sections = sectionTokens.toArray(new String[0]);
        } else {
            sections = null;
        }
        int length;
        if (sections != null) {
            length = sections.length;
        } else {
            length = 0;
        }
        // Has the same size as sections, so each section keeps its position when the SDP is
        // rejoined.
        String[] updatedSections = new String[length];
        if (sections != null) {
            // Walks the indices 0 to length - 1, so each result lands in the slot of its source
            // section.
            Iterator<Integer> indices = ArraysKt.getIndices(sections).iterator();
            while (indices.hasNext()) {
                int i = ((IntIterator) indices).nextInt();
                String section = sections[i];
                // The media type is checked case-sensitively at the very start of the section.
                if (StringsKt.startsWith(section, "audio", false)) {
                    if (SdkConfig.getInstance().getCodecConfig().audioCodecs != null) {
                        CodecConfig.AudioCodec[] audioCodecs = SdkConfig.getInstance().getCodecConfig().audioCodecs;
                        if (audioCodecs.length != 0) {
                            // The order step runs first because its list decides both the new
                            // m-line and which attribute lines are removed.
                            updatedSections[i] = applyCodecList(true, section, orderAudioCodecs(section, codecFilter));
                            continue;
                        }
                    }
                    updatedSections[i] = sections[i];
                    LogManager.log(LogLevel.INFO, this.logTag, "Audio preferred codec list is null. Audio codec list will not modified.");
                } else if (StringsKt.startsWith(section, "video", false)) {
                    if (SdkConfig.getInstance().getCodecConfig().videoCodecs != null) {
                        CodecConfig.VideoCodec[] videoCodecs = SdkConfig.getInstance().getCodecConfig().videoCodecs;
                        if (videoCodecs.length != 0) {
                            updatedSections[i] = applyCodecList(false, section, orderVideoCodecs(section, codecFilter));
                            continue;
                        }
                    }
                    updatedSections[i] = sections[i];
                    LogManager.log(LogLevel.INFO, this.logTag, "Video preferred codec list is null. Video codec list will not modified.");
                } else {
                    updatedSections[i] = sections[i];
                }
            }
        }
        // Rejoining puts "m=" back before every section after the first, which undoes the split.
        // When length is 0 the input is returned unchanged, which is null for a null sdp and the
        // same string for an empty one.
        String result = length > 0 ? updatedSections[0] : sdp;
        for (int i = 1; i < length; i++) {
            result = result + "m=" + updatedSections[i];
        }
        return result;
    }

    /**
     * One parsed rtpmap line: the encoding name as written, the numeric payload type and the clock
     * rate. The values are set once in the constructor and only read afterwards.
     */
    private final class CodecEntry {

        private int clockRate;
        private String codecName;
        private int payloadType;

        public CodecEntry(String codecName, int payloadType, int clockRate) {
            this.codecName = codecName;
            this.payloadType = payloadType;
            this.clockRate = clockRate;
        }

        public final int getClockRate() {
            return clockRate;
        }

        public final String getCodecName() {
            return codecName;
        }

        public final int getPayloadType() {
            return payloadType;
        }
    }
}
