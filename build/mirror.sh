#!/usr/bin/env bash
# Temporary (removed once build/temp-excludes.txt is empty): mirrors src/main/java into
# target/src-mirror with symlinks, leaving out the files that do not compile yet, so that both
# kotlinc and javac see only the files that are in the build.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
m=$top/target/src-mirror
rm -rf "$m"; mkdir -p "$m"
cd "$top/src/main/java"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort > "$top/target/all-sources.txt"
grep -v '^\s*#' "$top/build/temp-excludes.txt" | sed '/^\s*$/d' | sort > "$top/target/temp-excludes.sorted"
comm -23 "$top/target/all-sources.txt" "$top/target/temp-excludes.sorted" | while read -r f; do
    mkdir -p "$m/$(dirname "$f")"; ln -s "$top/src/main/java/$f" "$m/$f"
done
