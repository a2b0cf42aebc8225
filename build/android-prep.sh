#!/usr/bin/env bash
# Called by exec-maven-plugin in phase generate-sources (see pom.xml).
#   $1 = ${project.build.directory}   (target)
#   $2 = ${project.basedir}
#   $3 = app's extra R packages, colon separated (e.g. de.dortevo.university.consumerkit)
#   $4 = -I file for aapt (framework resources)
# In:  target/aar-files/*.aar (copied there by maven-dependency-plugin:copy-dependencies, includeTypes=aar)
# Out: target/aars/<name>/{classes.jar,res,AndroidManifest.xml}, their classes unpacked into target/classes,
#      target/generated-sources/r/**/R.java (app package + extra packages + every AAR's package),
#      target/resources.ap_ (compiled resources + manifest, for Robolectric's binary resources mode).
set -euo pipefail
target=$1 base=$2 extra=$3 framework=$4
aars=$target/aars classes=$target/classes rdir=$target/generated-sources/r
mkdir -p "$aars" "$classes"
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}

res_args=() pkgs=$extra
for f in "$target"/aar-files/*.aar; do
  name=$(basename "$f" .aar); d=$aars/$name
  if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # unzip exits 11 when an -x pattern matched nothing: that's fine
      unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$d/res" ]; then python3 "$base/build/fix-library-res.py" "$d/res"; fi
    touch "$d/.stamp"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$rdir"; mkdir -p "$rdir"
# aapt2 (Debian's package aapt ships it): compile every res dir, then link; overlays are applied in order,
# so the libraries come first and the app's own res last (app wins on equal names).
app_flata=$target/aapt2/app.flata; mkdir -p "$target/aapt2"
"$AAPT2" compile --dir "$base/src/main/res" -o "$app_flata"
link_args=()
for ((i=1; i<${#res_args[@]}; i+=2)); do
  r=${res_args[$i]}; fl=${r%/res}/res.flata
  [ -f "$fl" ] && [ "$fl" -nt "${r%/res}/.stamp" ] || "$AAPT2" compile --dir "$r" -o "$fl"
  link_args+=(-R "$fl")
done
"$AAPT2" link -o "$target/resources.ap_" \
  -I "$framework" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${link_args[@]}" -R "$app_flata" \
  --java "$rdir" \
  --extra-packages "$extra"

# Libraries' R classes: aapt2 --extra-packages would write a full copy of the app's R (~1.3 MB of source)
# for every AAR package. Instead each library gets a tiny R whose nested classes extend the app's
# (made non-final here); the JVM resolves androidx.x.R$string.foo through the superclass.
app_pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
app_r=$rdir/${app_pkg//.//}/R.java
sed -i 's/public static final class /public static class /' "$app_r"
types=$(sed -n 's/^  public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for p in $(echo "${pkgs#"$extra"}" | tr ':' '\n' | sort -u); do
  [ -z "$p" ] && continue
  case ":$extra:$app_pkg:" in *":$p:"*) continue;; esac
  f=$rdir/${p//.//}/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"; echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t { private $t() {} }"; done
    echo "}"; } > "$f"
done
echo "android-prep: $(ls "$target"/aar-files/*.aar | wc -l) AARs, R for $(echo "$pkgs" | tr ':' '\n' | sort -u | wc -l) extra packages"
