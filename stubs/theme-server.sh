#!/bin/sh
# Stand-in for the theme maker's server, which can't be had: serves theme.json, the
# theme's picture and video and the main app's APK from stubs/theme-server on 127.0.0.1:8321.
exec python3 -m http.server 8321 --bind 127.0.0.1 --directory "$(dirname "$0")/theme-server"
