#!/usr/bin/env bash
# Temporary (removed once every file compiles): mirrors into target/src-mirror, with symlinks, only
# the files of src/main/java listed in build/compiling.txt, so that both kotlinc and javac see only
# the files that are in the build so far.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
m=$top/target/src-mirror
rm -rf "$m"; mkdir -p "$m"
{ grep -v '^\s*#' "$top/build/compiling.txt" || true; } | sed '/^\s*$/d' | while read -r f; do
    [ -f "$top/src/main/java/$f" ] || continue
    mkdir -p "$m/$(dirname "$f")"; ln -s "$top/src/main/java/$f" "$m/$f"
done
