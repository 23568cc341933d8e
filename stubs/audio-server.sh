#!/usr/bin/env bash
# Stand-in for the audio server: serves FILE at http://127.0.0.1:PORT/snd as raw 16-bit signed mono
# little-endian PCM at RATE Hz, in real time, to one connection at a time, and again to the next
# one, as the applet reconnects when a stream ends. It uses Debian's ffmpeg.
# Usage: stubs/audio-server.sh FILE [RATE] [PORT]  (RATE 8000 and PORT 8001 by default, what a
# page opened from a file uses)
file=${1:?usage: $0 FILE [RATE] [PORT]}
rate=${2:-8000}
port=${3:-8001}
while :; do
	ffmpeg -nostdin -loglevel error -re -i "$file" -f s16le -ar "$rate" -ac 1 -listen 1 "http://127.0.0.1:$port/snd" || sleep 1
done
