#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, resources for aapt), patches the AARs' aapt2-only
# resource syntax for Debian's aapt v1, compiles the app's manifest and res into target/resources.ap_,
# generates R for the app (and R stubs for each AAR package), writes Robolectric's test_config and
# builds the native-lib and 2GIS core stand-ins.
set -euo pipefail
pkg="$1"; extra="${2:-}"
root=$(pwd); t="$root/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/generated-sources/aapt"

unpack() { # $1 = aar list dir, $2 = classes dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d="$t/aar/$n"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
      if [ -d "$d/res" ]; then
        rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v3[0-9]
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
          -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
          -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
          -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="\1">\2<\/item>/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
      fi
    fi
  done
}
unpack "$t/aar-files/main" "$t/classes"
unpack "$t/aar-files/test" "$t/test-classes"

# resources
stamp="$t/resources.ap_"
newer=1
if [ -f "$stamp" ] && [ -f "$t/generated-sources/aapt/${pkg//.//}/R.java" ]; then
  newer=$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$t/aar-files" "$0" "$root/src/main/assets" \
    -newer "$stamp" 2>/dev/null | head -1 | wc -l || true)
fi
if [ "$newer" != 0 ]; then
  args=(-S "$root/src/main/res")
  for d in "$t"/aar/*/; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
  [ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
  rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
  aapt package -f -m --auto-add-overlay $extra -M "$root/src/main/AndroidManifest.xml" -I "$fw" "${args[@]}" \
    --custom-package "$pkg" -J "$t/generated-sources/aapt" -F "$stamp.tmp"
  mv "$stamp.tmp" "$stamp"
  r="$t/generated-sources/aapt/${pkg//.//}/R.java"
  sed -i -e 's/public static final class/public static class/' "$r"
  # one stub R per AAR package, whose nested classes extend the app's R
  for d in "$t"/aar/*/; do
    [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$pkg" ] || continue
    f="$t/generated-sources/aapt/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
    { echo "package $p;"; echo "public final class R {"
      cut -d' ' -f2 "$d/R.txt" | sort -u | while read -r ty; do
        echo "  public static final class $ty extends $pkg.R.$ty {}"; done
      echo "}"; } > "$f"
  done
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$stamp
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$pkg
P

# native-lib stand-in (stubs/native-lib), built for this machine
if [ -d "$root/stubs/native-lib" ]; then
  mkdir -p "$t/native"
  so="$t/native/libnative-lib.so"
  if [ ! -f "$so" ] || [ -n "$(find "$root/stubs/native-lib" -newer "$so" | head -1)" ]; then
    jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$so" "$root"/stubs/native-lib/*.c
  fi
fi

# the 2GIS SDK's native core stand-in (stubs/dgis-sdk/native), loaded by DGis.initialize
if [ -d "$root/stubs/dgis-sdk/native" ]; then
  mkdir -p "$t/native"
  so="$t/native/libdgismap-10.5.0.so"
  if [ ! -f "$so" ] || [ -n "$(find "$root/stubs/dgis-sdk/native" -newer "$so" | head -1)" ]; then
    jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$so" "$root"/stubs/dgis-sdk/native/*.c
  fi
fi
