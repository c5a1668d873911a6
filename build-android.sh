#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy put the AARs in target/aar.
# - installs Debian's aapt + android-framework-res if missing (CI runs as root on a fresh machine)
# - unpacks every target/aar/*.aar: classes.jar (+ libs/*.jar) -> target/classes, res/ -> target/aar-x/<name>/res
# - rewrites what aapt v1 + API-29 framework-res cannot compile in those res copies
# - runs aapt once: target/resources.ap_ (resource table for Robolectric) + the app's R.java;
#   makes a small R for every library package; compiles all R.java with javac into target/classes
# - writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# Argument: the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(awk -F'package="' 'NF>1 { split($2, a, "\""); print a[1]; exit }' "$MANIFEST")
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "[android] installing aapt android-framework-res"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
STAMP="$T/android-res.stamp"
if [ -f "$STAMP" ] && [ -z "$(find pom.xml build-android.sh "$MANIFEST" src/main/res "$T/aar" -newer "$STAMP" -print -quit)" ]; then
  echo "[android] resources up to date"; exit 0
fi
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar-x/$n"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  rm -f "$T/classes/module-info.class"
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(awk -F'package="' 'NF>1 { split($2, a, "\""); print a[1]; exit }' "$d/AndroidManifest.xml")")
  fi
done
# Make aapt2-era AAR resources digestible for aapt v1 + framework-res 29 (see notes):
#  - drop -v30+ qualified dirs (they reference API 30+ framework resources)
#  - delete references to android:lStar (API 31)
#  - <macro> (aapt2 only): inline every @macro/x reference, drop the <macro> elements
#  - <id name="x"/> -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/> inside a styleable -> <attr name="android:x"/>
#  - <dimen name="x">30%</dimen> -> <item name="x" type="dimen">30%</item>
#  - forward references "@id/x" in layouts (aapt v1 wants the id defined first) -> "@+id/x"
find "$T/aar-x" -path '*/res/*' -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -prune -exec rm -rf {} +
find "$T/aar-x" -path '*/res/*' -name '*.xml' -print0 | perl -0777 -e '
  my @files = split /\0/, <STDIN>; my %m;
  for my $f (@files) { next unless $f =~ m{/values[^/]*/[^/]+\.xml$}; local $/; open my $h, "<", $f or die; my $t = <$h>;
    while ($t =~ m{<macro name="([^"]+)">(.*?)</macro>}gs) { $m{$1} = $2 } }
  for (1..5) { for my $k (keys %m) { $m{$k} =~ s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge } }
  for my $f (@files) { local $/; open my $h, "<", $f or die; my $t = <$h>; my $o = $t;
    $t =~ s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : die "unknown macro $1 in $f"}ge;
    $t =~ s{\s*<macro name="[^"]+">.*?</macro>}{}gs;
    $t =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    $t =~ s{<attr name="android:lStar"\s*/>}{}g; $t =~ s{\s+android:lStar="[^"]*"}{}g;
    $t =~ s{<attr format="[^"]*" name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
    $t =~ s{"\@id/}{"\@+id/}g if $f !~ m{/values[^/]*/};
    $t =~ s{<dimen name="([^"]+)">([\d.]+%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    if ($t ne $o) { open my $w, ">", $f or die; print $w $t } }'
# App res first: with several -S, the first definition of a resource wins; --auto-add-overlay adds the rest.
if ! aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" \
     -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" >"$T/aapt.log" 2>&1; then
  grep -v 'nothing matches overlay file' "$T/aapt.log" >&2; exit 1
fi
APP_R="$T/generated-sources/r/${APP_PKG//.//}/R.java"
# Library R classes: instead of 50 full copies (aapt --extra-packages; ~14 s of javac), each library
# package gets a tiny R whose nested classes extend the app's (JVM field lookup walks superclasses,
# so the libraries' getstatic androidx/appcompat/R$attr.x resolves to app.alrofen.R$attr.x).
sed -i -E 's/public static final class (\w+) \{/public static class \1 {/' "$APP_R"
types=$(sed -n -E 's/^    public static class (\w+) \{/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG"); do
  f="$T/generated-sources/r/${pkg//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"; echo "    private R() {}"
    for t in $types; do echo "    public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$f"
done
# Put android:lStar (0x01010647, API 31; dropped from the res above) back into the ColorStateListItem
# styleable: androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar.
perl -0777 -i -pe '
  if (/int\[\] ColorStateListItem = \{\s*([^}]*?)\s*\}/) {
    my @ids = split /\s*,\s*/, $1; my $pos = grep { hex($_) < 0x01010647 } @ids;
    splice @ids, $pos, 0, "0x01010647"; my $arr = join(", ", @ids);
    s/(int\[\] ColorStateListItem = \{\s*)[^}]*?(\s*\})/$1$arr$2/;
    s/(int ColorStateListItem_\w+ = )(\d+);/$1 . ($2 >= $pos ? $2 + 1 : $2) . ";"/ge;
    s/(\n(\s*)public static final int ColorStateListItem_android_alpha)/\n$2public static final int ColorStateListItem_android_lStar = $pos;$1/;
  }' "$APP_R"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -proc:none --release 17 -d "$T/classes" @"$T/r-sources.txt"
case "$T" in /*) TA=$T ;; *) TA=$PWD/$T ;; esac
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$TA/resources.ap_
android_custom_package=$APP_PKG
P
echo "[android] aapt ok: $(ls "$T"/aar/*.aar | wc -l) AARs, $(find "$T/generated-sources/r" -name R.java | wc -l) R.java"
touch "$STAMP"
