#!/usr/bin/env bash
# Recreates the example media under example/media (and the Flutter asset sample.mp4) with Debian's ffmpeg.
# Everything is tiny: 160x90, 10 fps, 4 s, mono AAC. Run from anywhere: bash example/make-media.sh
set -euo pipefail
cd "$(dirname "$0")"
M=media
KEY_HEX=000102030405060708090a0b0c0d0e0f   # AES-128 key of hls-aes, handed to the app by the asset loader
IV_HEX=0f0e0d0c0b0a09080706050403020100
PDT=2026-01-01T00:00:00.000Z
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
FF=(ffmpeg -hide_banner -loglevel error -y)
BX=(-fflags +bitexact -flags +bitexact)
VIDEO_IN=(-f lavfi -i "testsrc2=size=160x90:rate=10:duration=4")
tone() { echo "sine=frequency=$1:sample_rate=$2:duration=4"; }
# H.264 Constrained Baseline, a keyframe every 2 s (one per segment), SEI (x264 version text) dropped
H264=(-c:v libx264 -profile:v baseline -preset veryfast -threads 1 -b:v 40k -g 20 -keyint_min 20 -sc_threshold 0
      -pix_fmt yuv420p -bsf:v filter_units=remove_types=6)
AAC=(-c:a aac -ac 1 -b:a 24k)

rm -rf "$M" && mkdir -p "$M/hls" "$M/hls-aes" assets/flutter_assets/assets

# 1. HLS: video-only TS segments, two packed-audio renditions, WebVTT subtitles
"${FF[@]}" "${VIDEO_IN[@]}" "${H264[@]}" -an "${BX[@]}" -f hls -hls_time 2 -hls_playlist_type vod \
  -hls_segment_filename "$M/hls/video%d.ts" "$M/hls/video.m3u8"
sed -i "0,/^#EXTINF/s//#EXT-X-PROGRAM-DATE-TIME:$PDT\n&/" "$M/hls/video.m3u8"
# Audio at 64 kHz: one AAC frame = 1024 samples = 1440 ticks of 90 kHz, so 125 frames = exactly 2 s
"${FF[@]}" -f lavfi -i "$(tone 440 64000)" "${AAC[@]}" "${BX[@]}" -f adts "$TMP/en.aac"
"${FF[@]}" -f lavfi -i "$(tone 660 64000)" "${AAC[@]}" "${BX[@]}" -f adts "$TMP/ja.aac"
PTS=$(for f in "$M"/hls/video*.ts; do ffprobe -v error -select_streams v:0 -show_entries stream=start_pts -of csv=p=0 "$f" | sed -n 1p; done)
# Packed audio (HLS): each .aac segment = ID3v2.4 tag (PRIV transportStreamTimestamp [+ TIT2]) + ADTS frames
python3 - "$M/hls" "$TMP" "$PDT" $PTS <<'EOF'
import struct, sys
out, tmp, pdt, pts = sys.argv[1], sys.argv[2], sys.argv[3], [int(p) for p in sys.argv[4:]]
def syncsafe(n): return bytes([(n >> 21) & 0x7f, (n >> 14) & 0x7f, (n >> 7) & 0x7f, n & 0x7f])
def frame(fid, body): return fid + syncsafe(len(body)) + b'\0\0' + body
def id3(ts, text):
    body = frame(b'PRIV', b'com.apple.streaming.transportStreamTimestamp\0' + struct.pack('>Q', ts & (2**33 - 1)))
    if text: body += frame(b'TIT2', b'\3' + text.encode())
    return b'ID3\4\0\0' + syncsafe(len(body)) + body
def adts_frames(data):
    i, frames = 0, []
    while i < len(data):
        n = ((data[i + 3] & 3) << 11) | (data[i + 4] << 3) | (data[i + 5] >> 5)
        frames.append(data[i:i + n]); i += n
    return frames
for lang, titled in (('en', True), ('ja', False)):
    frames = adts_frames(open(f'{tmp}/{lang}.aac', 'rb').read())
    cuts = [k * 125 for k in range(len(pts))] + [len(frames)]   # segment k starts at frame 125*k (2 s)
    pl = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:2', '#EXT-X-MEDIA-SEQUENCE:0',
          '#EXT-X-PLAYLIST-TYPE:VOD', f'#EXT-X-PROGRAM-DATE-TIME:{pdt}']
    for k, ts in enumerate(pts):
        name = f'audio_{lang}{k}.aac'
        with open(f'{out}/{name}', 'wb') as f:
            f.write(id3(ts, f'Segment {k + 1}' if titled else None) + b''.join(frames[cuts[k]:cuts[k + 1]]))
        pl += ['#EXTINF:2.000000,', name]
    open(f'{out}/audio_{lang}.m3u8', 'w').write('\n'.join(pl + ['#EXT-X-ENDLIST', '']))
EOF
START_PTS=$(echo "$PTS" | head -1)
cat > "$M/hls/subs.vtt" <<EOF
WEBVTT
X-TIMESTAMP-MAP=MPEGTS:$START_PTS,LOCAL:00:00:00.000

1
00:00:00.500 --> 00:00:01.800
Hello from the example stream

2
00:00:02.300 --> 00:00:03.800
Second subtitle cue
EOF
printf '%s\n' '#EXTM3U' '#EXT-X-VERSION:3' '#EXT-X-TARGETDURATION:4' '#EXT-X-MEDIA-SEQUENCE:0' \
  '#EXT-X-PLAYLIST-TYPE:VOD' "#EXT-X-PROGRAM-DATE-TIME:$PDT" '#EXTINF:4.000000,' 'subs.vtt' '#EXT-X-ENDLIST' \
  > "$M/hls/subs.m3u8"
# CODECS: avc1.<profile_idc><constraint flags><level_idc> read from the SPS (NAL type 7), plus AAC-LC
avc() { python3 -c 'import sys; d=open(sys.argv[1],"rb").read(); i=d.index(b"\0\0\1\x67")+4; print("avc1."+d[i:i+3].hex().upper())' "$1"; }
# BANDWIDTH: peak bits per second over the 2 s segments (video + larger audio rendition)
BW=$(cd "$M/hls" && python3 -c 'import os; print(max(8*(os.path.getsize(f"video{k}.ts")+max(os.path.getsize(f"audio_{l}{k}.aac") for l in ("en","ja")))//2 for k in (0,1)))')
cat > "$M/hls/master.m3u8" <<EOF
#EXTM3U
#EXT-X-VERSION:4
#EXT-X-INDEPENDENT-SEGMENTS
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",LANGUAGE="en",NAME="English",DEFAULT=YES,AUTOSELECT=YES,CHANNELS="1",URI="audio_en.m3u8"
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",LANGUAGE="ja",NAME="Japanese",DEFAULT=NO,AUTOSELECT=YES,CHANNELS="1",URI="audio_ja.m3u8"
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",LANGUAGE="en",NAME="English",DEFAULT=YES,AUTOSELECT=YES,URI="subs.m3u8"
#EXT-X-STREAM-INF:BANDWIDTH=$BW,RESOLUTION=160x90,FRAME-RATE=10.000,CODECS="$(avc "$M/hls/video0.ts"),mp4a.40.2",AUDIO="audio",SUBTITLES="subs"
video.m3u8
EOF

# 2. HLS AES-128: muxed audio+video TS; the key URI uses the app's custom scheme and is never served as a file
echo "$KEY_HEX" | xxd -r -p > "$TMP/key.bin"
printf '%s\n' 'wrestlekey://key' "$TMP/key.bin" "$IV_HEX" > "$TMP/keyinfo"
"${FF[@]}" "${VIDEO_IN[@]}" -f lavfi -i "$(tone 440 22050)" "${H264[@]}" "${AAC[@]}" "${BX[@]}" \
  -f hls -hls_time 2 -hls_playlist_type vod -hls_key_info_file "$TMP/keyinfo" \
  -hls_segment_filename "$M/hls-aes/stream%d.ts" "$M/hls-aes/stream.m3u8"
sed -i "0,/^#EXTINF/s//#EXT-X-PROGRAM-DATE-TIME:$PDT\n&/" "$M/hls-aes/stream.m3u8"
BW=$(cd "$M/hls-aes" && python3 -c 'import os; print(max(8*os.path.getsize(f"stream{k}.ts")//2 for k in (0,1)))')
ENC_CODECS="$(openssl aes-128-cbc -d -K "$KEY_HEX" -iv "$IV_HEX" -in "$M/hls-aes/stream0.ts" -out "$TMP/dec0.ts" && avc "$TMP/dec0.ts"),mp4a.40.2"
printf '%s\n' '#EXTM3U' '#EXT-X-VERSION:3' \
  "#EXT-X-STREAM-INF:BANDWIDTH=$BW,RESOLUTION=160x90,FRAME-RATE=10.000,CODECS=\"$ENC_CODECS\"" 'stream.m3u8' \
  > "$M/hls-aes/master.m3u8"

# 3./4. Progressive MP4 (http and file sources) and the same file as the Flutter asset (asset source)
"${FF[@]}" "${VIDEO_IN[@]}" -f lavfi -i "$(tone 440 22050)" "${H264[@]}" "${AAC[@]}" "${BX[@]}" \
  -movflags +faststart "$M/progressive.mp4"
cp "$M/progressive.mp4" assets/flutter_assets/assets/sample.mp4

# 5. Notification thumbnail
"${FF[@]}" -f lavfi -i "color=c=0x3366cc:size=32x18" -frames:v 1 "${BX[@]}" "$M/thumbnail.png"
