#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: explodes the AAR dependencies (their classes go on the
# class path, their resources are compiled with the app's) and runs Debian's aapt, which writes the R classes
# and the app's resource package (resources.ap_).
# Args: <target dir> <framework-res.apk> [<test res dir>]. With a test res dir (builds that only tests select),
# the package is test-resources.ap_, which Robolectric loads: that folder and the app's resources, with the ids
# of the app's R classes, which stay as they are.
set -euo pipefail
target=$1 framework=$2 test_res=${3:-}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/test-classes"

explode() { # <list file> <classes dir>: one folder per AAR, listed in <list>.dirs; done again only when the list changes
  local list=$1 dest=$2 dirs="$target/aars/$(basename "$1").dirs"
  [ -f "$dirs" ] && cmp -s "$list" "$dirs.from" && return 0
  : > "$dirs"
  { tr ':' '\n' < "$list"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j" && rm -rf META-INF)
    done
    echo "$dir" >> "$dirs"
  done
  cp "$list" "$dirs.from"
}
explode "$target/aars-main.txt" "$target/classes"
explode "$target/aars-test.txt" "$target/test-classes"

res_args=() packages=com.aldenor.orpheodroidutils
while read -r dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done < "$target/aars/aars-main.txt.dirs"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
res=(-S "$base/src/main/res") r=r-new out=resources.ap_
# the test folder first: aapt then gives every resource the id it has without it
[ -n "$test_res" ] && res=(-S "$test_res" "${res[@]}") r=r-test out=test-resources.ap_
rm -rf "$target/$r" && mkdir -p "$target/$r" "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" "${res_args[@]}" "${assets[@]}" \
  -J "$target/$r" -F "$target/$out" --extra-packages "$packages"
if [ -n "$test_res" ]; then
  diff -rq "$target/r-new" "$target/r-test" || { echo "$test_res changes the app's resource ids" >&2; exit 1; }
  exit 0
fi
# Only changed R files are replaced, so that an unchanged build compiles nothing again.
(cd "$target/r-new" && find . -name '*.java') | while read -r f; do
  cmp -s "$target/r-new/$f" "$target/generated-sources/r/$f" && continue
  mkdir -p "$(dirname "$target/generated-sources/r/$f")" && cp "$target/r-new/$f" "$target/generated-sources/r/$f"
done
