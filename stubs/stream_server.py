#!/usr/bin/env python3
"""Local stand-in for the radio stations' stream servers, which can't be reached here.

Serves generated silent MP3 audio (MPEG-1 Layer III, 44.1 kHz, 128 kbit/s, joint stereo)
on 127.0.0.1, Python 3 standard library only:

  GET /stream/<name>.mp3          progressive stream (audio/mpeg, no Content-Length,
                                  HTTP/1.0, Connection: close) that keeps flowing in real
                                  time until the client disconnects; starts with a burst of
                                  a few seconds, like Icecast does.
  GET /hls/<name>/index.m3u8      live HLS media playlist (sliding window, no ENDLIST)
  GET /hls/<name>/seg<N>.mp3      packed-audio segment N: an ID3 PRIV timestamp tag
                                  (com.apple.streaming.transportStreamTimestamp) followed
                                  by SEGMENT_FRAMES MP3 frames
  anything else                   404

<name> is any [A-Za-z0-9_-]+; every name gets the same audio.

Start (stays in the foreground, logs each request line to stdout):
  python3 stubs/stream_server.py [port]        # default port 8765
"""

import re
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
DEFAULT_PORT = 8765

# --- MP3 frame -------------------------------------------------------------------------
# Header FF FB 90 44:
#   FF FB -> 11 sync bits, version 11 (MPEG-1), layer 01 (Layer III), protection 1 (no CRC)
#   90    -> bitrate index 1001 (128 kbit/s), sample rate index 00 (44100 Hz), padding 0,
#            private 0
#   44    -> channel mode 01 (joint stereo), mode extension 00, copyright 0, original 1,
#            emphasis 00
# Frame length (Layer III, no padding) = floor(144 * bitrate / sample_rate) = 417 bytes.
# The rest is zero: all-zero side info (32 bytes for stereo) and main data decode as silence.
BITRATE = 128000
SAMPLE_RATE = 44100
SAMPLES_PER_FRAME = 1152
FRAME_HEADER = bytes([0xFF, 0xFB, 0x90, 0x44])
FRAME_LENGTH = 144 * BITRATE // SAMPLE_RATE  # 417
FRAME = FRAME_HEADER + bytes(FRAME_LENGTH - len(FRAME_HEADER))
FRAME_SECONDS = SAMPLES_PER_FRAME / SAMPLE_RATE  # ~26.12 ms

# Progressive stream: initial burst, then real-time pacing checked every TICK seconds.
BURST_FRAMES = int(3.0 / FRAME_SECONDS)  # about 3 s of audio at once
TICK = 0.05

# HLS: each segment is a whole number of frames (230 frames = ~6.008 s).
SEGMENT_FRAMES = 230
SEGMENT_SECONDS = SEGMENT_FRAMES * FRAME_SECONDS
TARGET_DURATION = int(round(SEGMENT_SECONDS))  # EXTINF rounded must not exceed it
WINDOW_SEGMENTS = 5
# The timeline starts some segments before the server did, so a full window exists at once.
HLS_EPOCH = time.time() - (WINDOW_SEGMENTS + 1) * SEGMENT_SECONDS

STREAM_RE = re.compile(r"^/stream/[A-Za-z0-9_-]+\.mp3$")
PLAYLIST_RE = re.compile(r"^/hls/[A-Za-z0-9_-]+/index\.m3u8$")
SEGMENT_RE = re.compile(r"^/hls/[A-Za-z0-9_-]+/seg(\d{1,9})\.mp3$")


def id3_priv_timestamp(pts_90khz):
    """ID3v2.4 tag with one PRIV frame holding the 33-bit MPEG-2 TS timestamp (90 kHz)."""
    owner = b"com.apple.streaming.transportStreamTimestamp\x00"
    data = owner + struct.pack(">Q", pts_90khz & 0x1FFFFFFFF)
    frame = b"PRIV" + syncsafe(len(data)) + b"\x00\x00" + data
    return b"ID3\x04\x00\x00" + syncsafe(len(frame)) + frame


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def segment_bytes(index):
    start_samples = index * SEGMENT_FRAMES * SAMPLES_PER_FRAME
    pts = start_samples * 90000 // SAMPLE_RATE
    return id3_priv_timestamp(pts) + FRAME * SEGMENT_FRAMES


def playlist_text(now):
    # Segment i covers [i, i+1) * SEGMENT_SECONDS from HLS_EPOCH; list the last finished ones.
    finished = int((now - HLS_EPOCH) // SEGMENT_SECONDS)
    first = max(0, finished - WINDOW_SEGMENTS)
    lines = [
        "#EXTM3U",
        "#EXT-X-VERSION:3",
        "#EXT-X-TARGETDURATION:%d" % TARGET_DURATION,
        "#EXT-X-MEDIA-SEQUENCE:%d" % first,
    ]
    for i in range(first, finished):
        lines.append("#EXTINF:%.3f," % SEGMENT_SECONDS)
        lines.append("seg%d.mp3" % i)
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"
    server_version = "StandInStreamServer/1.0"

    def log_message(self, fmt, *args):
        sys.stdout.write("%s - [%s] %s\n" % (self.address_string(), self.log_date_time_string(), fmt % args))
        sys.stdout.flush()

    def do_HEAD(self):
        self.handle_request(head=True)

    def do_GET(self):
        self.handle_request(head=False)

    def handle_request(self, head):
        path = self.path.split("?", 1)[0]
        try:
            if STREAM_RE.match(path):
                self.send_stream(head)
            elif PLAYLIST_RE.match(path):
                body = playlist_text(time.time()).encode("ascii")
                self.send_body("application/vnd.apple.mpegurl", body, head)
            elif SEGMENT_RE.match(path):
                index = int(SEGMENT_RE.match(path).group(1))
                self.send_body("audio/mpeg", segment_bytes(index), head)
            else:
                self.send_error(404, "Not Found")
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass  # the client went away

    def send_body(self, content_type, body, head):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_stream(self, head):
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Cache-Control", "no-cache, no-store")
        self.send_header("Connection", "close")
        self.end_headers()
        if head:
            return
        start = time.monotonic()
        sent = 0
        while True:
            due = BURST_FRAMES + int((time.monotonic() - start) / FRAME_SECONDS)
            if due > sent:
                self.wfile.write(FRAME * (due - sent))
                sent = due
            time.sleep(TICK)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else DEFAULT_PORT
    server = ThreadingHTTPServer((HOST, port), Handler)
    print("Stand-in stream server on http://%s:%d/ (stream/<name>.mp3, hls/<name>/index.m3u8)"
          % (HOST, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
