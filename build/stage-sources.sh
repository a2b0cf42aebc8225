#!/usr/bin/env bash
# Copies the part of src/main/java (and of stubs/java) that is in the build into target/staged-src.
#   $1 = ${project.basedir}  $2 = ${project.build.directory}
#   $3 = the list (default build/sources.txt): one path per line, relative to src/main/java, or starting with
#        stubs/java/ for the stand-ins: a file, or a folder (taken whole).
# Blank lines and lines starting with # are skipped; the files of build/excluded.txt are removed after.
# Both kotlinc and javac compile target/staged-src only.
set -euo pipefail
base=$1 target=$2 src=$1/src/main/java out=$2/staged-src list=${3:-$1/build/sources.txt}
rm -rf "$out"; mkdir -p "$out"
n=0
while IFS= read -r line || [ -n "$line" ]; do
  line=${line%%#*}; line=$(echo "$line" | xargs)   # strip comments and blanks
  [ -z "$line" ] && continue
  from=$src
  case $line in stubs/java/*) from=$base/stubs/java; line=${line#stubs/java/};; esac
  if [ ! -e "$from/$line" ]; then echo "stage-sources: $line not found under $from" >&2; exit 1; fi
  (cd "$from" && cp -r --parents "$line" "$out/")
  n=$((n+1))
done < "$list"
# the first commit's files that stay out of the build (build/excluded.txt, each with its reason)
while IFS= read -r line || [ -n "$line" ]; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -n "$line" ] && rm -f "$out/$line"
done < "$base/build/excluded.txt"
echo "stage-sources: $n entries, $(find "$out" -name '*.java' | wc -l) .java and $(find "$out" -name '*.kt' | wc -l) .kt files"
