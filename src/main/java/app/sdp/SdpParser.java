/*
 * Parses SDP text into SdpDescription records for the audio, video and session levels.
 * getLevelLines first cuts the text into a block of lines for the requested level, and a per-level
 * parser then scans that block for known line prefixes. The audio and video parsers run the same
 * scan: port, connection address, direction, rtpmap entries, first ssrc and the text after
 * "inline:" in a crypto line. The session parser reads o=, direction and rtpmap lines. Calls share
 * no state; each builds and returns a new description.
 */
package app.sdp;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class SdpParser {
    /**
     * Shared instance that the static entry points use to reach the private per-level parsers.
     */
    public static final SdpParser INSTANCE = new SdpParser();

    private SdpParser() {
    }

    /**
     * Always returns three entries in the order audio, video, session. The audio or video entry is
     * null when the text has no "m=audio " or "m=video " line, while the session entry is never
     * null.
     */
    public static final List<SdpDescription> parseAll(String sdp) {
        Intrinsics.checkNotNullParameter(sdp, "sdp");
        List<SdpDescription> sections = new ArrayList<>();
        sections.add(INSTANCE.parseAudioSection(sdp));
        sections.add(INSTANCE.parseVideoSection(sdp));
        sections.add(INSTANCE.parseSessionSection(sdp));
        return sections;
    }

    public static final SdpDescription parseAudio(String sdp) {
        return INSTANCE.parseAudioSection(sdp);
    }

    // Number of "m=" occurrences, i.e. the number of media sections.
    public static final int countMedia(String sdp) {
        if (sdp == null) {
            return 0;
        }
        // Each removed "m=" shortens the text by two characters, so the length difference over two
        // counts occurrences anywhere in the text. For example, a text with one audio and one
        // video line loses 4 characters, giving 2.
        return (sdp.length() - StringsKt.replace(sdp, "m=", "", false).length()) / 2;
    }

    public static final SdpDescription parseVideo(String sdp) {
        return INSTANCE.parseVideoSection(sdp);
    }

    // Splits by a regex and drops trailing empty parts.
    private static String[] split(String delimiter, CharSequence input) {
        // Kotlin's Regex.split with limit 0 keeps trailing empty strings, so the loop below strips
        // them. For example, "a\nb\n\n" split on a newline gives [a, b, "", ""] and ends as [a,
        // b]. Input that yields only empty parts returns an empty array. Note that the delimiter
        // is a regex, not a literal.
        List<String> list = new Regex(delimiter).split(input, 0);
        if (!list.isEmpty()) {
            ListIterator<String> iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                if (iterator.previous().length() != 0) {
                    // After previous(), nextIndex() is the index of the element just returned, so
                    // adding one gives the number of leading elements to keep.
                    return CollectionsKt.take(list, iterator.nextIndex() + 1).toArray(new String[0]);
                }
            }
        }
        return new String[0];
    }

    private final SdpDescription parseAudioSection(String sdp) {
        SdpDescription sdpDescription = new SdpDescription();
        sdpDescription.setLevel(SdpDescription.Level.AUDIO);
        String[] levelLines = getLevelLines(sdp, SdpDescription.Level.AUDIO);
        // A null result here means the text is empty or has no "m=audio " line.
        if (levelLines == null || levelLines.length == 0) {
            return null;
        }
        for (String rawLine : levelLines) {
            // Trimming and removing CR/LF keep "\r\n" line endings out of the stored values.
            String line = StringsKt.replace(StringsKt.replace(rawLine.trim(), "\r", "", false), "\n", "", false);
            // Only the first matching branch applies to a line. A line containing a direction word
            // is therefore taken as a direction even if it also starts with "a=rtpmap:".
            if (StringsKt.startsWith(line, "m=audio ", false)) {
                // For "m=audio 49170 RTP/AVP 0", the second space-separated token "49170" becomes
                // the port.
                String[] parts = split(" ", line);
                if (parts.length > 1) {
                    sdpDescription.setPort(parts[1]);
                }
            } else if (StringsKt.startsWith(line, "c=", false)) {
                // The address is the trimmed text after the last "IP4" in the c= line.
                String[] parts = split("IP4", line);
                if (parts.length != 0) {
                    sdpDescription.setAddress(parts[parts.length - 1].trim());
                }
            } else if (StringsKt.contains(line, "sendonly", false) || StringsKt.contains(line, "recvonly", false) || StringsKt.contains(line, "sendrecv", false) || StringsKt.contains(line, "inactive", false)) {
                // For "a=sendrecv", the part after the last "=" gives "sendrecv".
                String[] parts = split("=", line);
                if (parts.length != 0) {
                    sdpDescription.setDirection(parts[parts.length - 1].trim());
                }
            } else if (StringsKt.startsWith(line, "a=rtpmap:", false)) {
                // For "a=rtpmap:0 PCMU/8000", the part after the last "=" is "rtpmap:0 PCMU/8000",
                // so stored entries keep the "rtpmap:" prefix.
                String[] parts = split("=", line);
                if (parts.length != 0) {
                    sdpDescription.getRtpMaps().add(parts[parts.length - 1]);
                }
            } else if (StringsKt.startsWith(line, "a=ssrc:", false) && sdpDescription.getSsrc() == null) {
                String[] parts = split(" ", line);
                if (parts.length != 0) {
                    String[] ssrcParts = split(":", parts[0]);
                    if (ssrcParts.length > 1) {
                        sdpDescription.setSsrc(ssrcParts[1]);
                    }
                }
            } else if (StringsKt.startsWith(line, "a=crypto:1 ", false)) {
                String[] parts = split("inline:", line);
                if (parts.length > 1) {
                    sdpDescription.setCryptoKey(new Regex("\r").replace(parts[1], ""));
                }
            }
        }
        // The raw text joins the untrimmed block lines, each followed by a literal backslash and
        // 'n' (two characters), not by a real newline.
        sdpDescription.setRawText("");
        for (String levelLine : levelLines) {
            sdpDescription.setRawText(sdpDescription.getRawText() + levelLine + "\\n");
        }
        return sdpDescription;
    }

    private final SdpDescription parseSessionSection(String sdp) {
        SdpDescription sdpDescription = new SdpDescription();
        sdpDescription.setLevel(SdpDescription.Level.SESSION);
        String[] levelLines = getLevelLines(sdp, SdpDescription.Level.SESSION);
        // Unlike the media parsers, session lines are not trimmed. Stored values can therefore
        // keep a leading space after "IP4" and a trailing "\r".
        if (levelLines != null && levelLines.length != 0) {
            for (String session : levelLines) {
                if (StringsKt.startsWith(session, "o=", false)) {
                    String[] parts = split("IP4", session);
                    if (parts.length != 0) {
                        sdpDescription.setAddress(parts[parts.length - 1]);
                    }
                } else if (StringsKt.contains(session, "sendonly", false) || StringsKt.contains(session, "recvonly", false) || StringsKt.contains(session, "sendrecv", false) || StringsKt.contains(session, "inactive", false)) {
                    String[] parts = split("=", session);
                    if (parts.length != 0) {
                        sdpDescription.setDirection(parts[parts.length - 1]);
                    }
                } else if (StringsKt.startsWith(session, "a=rtpmap:", false)) {
                    String[] parts = split("=", session);
                    if (parts.length != 0) {
                        sdpDescription.getRtpMaps().add(parts[parts.length - 1]);
                    }
                }
            }
        }
        // When the text is null or empty, levelLines is null and the description is still returned
        // with empty raw text.
        sdpDescription.setRawText("");
        if (levelLines != null) {
            for (String levelLine : levelLines) {
                sdpDescription.setRawText(sdpDescription.getRawText() + levelLine + "\\n");
            }
        }
        return sdpDescription;
    }

    private final SdpDescription parseVideoSection(String sdp) {
        SdpDescription sdpDescription = new SdpDescription();
        sdpDescription.setLevel(SdpDescription.Level.VIDEO);
        String[] levelLines = getLevelLines(sdp, SdpDescription.Level.VIDEO);
        if (levelLines == null || levelLines.length == 0) {
            return null;
        }
        for (String rawLine : levelLines) {
            String line = StringsKt.replace(StringsKt.replace(rawLine.trim(), "\r", "", false), "\n", "", false);
            if (StringsKt.startsWith(line, "m=video ", false)) {
                String[] parts = split(" ", line);
                if (parts.length > 1) {
                    sdpDescription.setPort(parts[1]);
                }
            } else if (StringsKt.startsWith(line, "c=", false)) {
                String[] parts = split("IP4", line);
                if (parts.length != 0) {
                    sdpDescription.setAddress(parts[parts.length - 1].trim());
                }
            } else if (StringsKt.contains(line, "sendonly", false) || StringsKt.contains(line, "recvonly", false) || StringsKt.contains(line, "sendrecv", false) || StringsKt.contains(line, "inactive", false)) {
                String[] parts = split("=", line);
                if (parts.length != 0) {
                    sdpDescription.setDirection(parts[parts.length - 1].trim());
                }
            } else if (StringsKt.startsWith(line, "a=rtpmap:", false)) {
                // Creates the list when the description has none, before an rtpmap entry is added.
                if (sdpDescription.getRtpMaps() == null) {
                    sdpDescription.setRtpMaps(new ArrayList<>());
                }
                String[] parts = split("=", line);
                if (parts.length != 0) {
                    sdpDescription.getRtpMaps().add(parts[parts.length - 1]);
                }
            } else if (StringsKt.startsWith(line, "a=ssrc:", false) && sdpDescription.getSsrc() == null) {
                String[] parts = split(" ", line);
                if (parts.length != 0) {
                    String[] ssrcParts = split(":", parts[0]);
                    if (ssrcParts.length > 1) {
                        sdpDescription.setSsrc(ssrcParts[1]);
                    }
                }
            } else if (StringsKt.startsWith(line, "a=crypto:1 ", false)) {
                String[] parts = split("inline:", line);
                if (parts.length > 1) {
                    sdpDescription.setCryptoKey(new Regex("\r").replace(parts[1], ""));
                }
            }
        }
        sdpDescription.setRawText("");
        for (String levelLine : levelLines) {
            sdpDescription.setRawText(sdpDescription.getRawText() + levelLine + "\\n");
        }
        return sdpDescription;
    }

    /**
     * Returns null for a null or empty text, for a missing media line, or for any other level.
     * Each index is searched from the start of the text, so only the first audio or video section
     * is used.
     */
    public final String[] getLevelLines(String sdp, SdpDescription.Level level) {
        Intrinsics.checkNotNullParameter(level, "level");
        if (sdp == null || sdp.length() == 0) {
            return null;
        }
        switch (level) {
            case SESSION:
                // Session part ends at the first media description.
                if (StringsKt.indexOf(sdp, "m=", 0, false) >= 0) {
                    String sessionPart = sdp.substring(0, StringsKt.indexOf(sdp, "m=", 0, false));
                    return split("\\n", sessionPart);
                }
                return split("\\n", sdp);
            case AUDIO:
                if (StringsKt.indexOf(sdp, "m=audio ", 0, false) < 0) {
                    return null;
                }
                // The audio block ends at "m=video " only if video comes after audio. If video
                // comes first or is absent (index -1), the audio block runs to the end of the
                // text. For example, with audio at 40 and video at 120, the block is the 80
                // characters starting at 40.
                if (StringsKt.indexOf(sdp, "m=video ", 0, false) > StringsKt.indexOf(sdp, "m=audio ", 0, false)) {
                    String fromAudio = sdp.substring(StringsKt.indexOf(sdp, "m=audio ", 0, false));
                    // This index is always found, because video was shown above to start after the
                    // audio line.
                    String audioPart = fromAudio.substring(0, StringsKt.indexOf(fromAudio, "m=video ", 0, false));
                    return split("\\n", audioPart);
                }
                String audioToEnd = sdp.substring(StringsKt.indexOf(sdp, "m=audio ", 0, false));
                return split("\\n", audioToEnd);
            case VIDEO:
                if (StringsKt.indexOf(sdp, "m=video ", 0, false) < 0) {
                    return null;
                }
                // This mirrors the audio case: the video block stops at a later "m=audio " line,
                // and otherwise runs to the end of the text.
                if (StringsKt.indexOf(sdp, "m=audio ", 0, false) > StringsKt.indexOf(sdp, "m=video ", 0, false)) {
                    String fromVideo = sdp.substring(StringsKt.indexOf(sdp, "m=video ", 0, false));
                    String videoPart = fromVideo.substring(0, StringsKt.indexOf(fromVideo, "m=audio ", 0, false));
                    return split("\\n", videoPart);
                }
                String videoToEnd = sdp.substring(StringsKt.indexOf(sdp, "m=video ", 0, false));
                return split("\\n", videoToEnd);
            // Any level without its own case yields null.
            default:
                return null;
        }
    }
}
