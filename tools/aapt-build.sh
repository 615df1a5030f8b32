#!/usr/bin/env bash
# Resource build: unpacks the AARs that Maven copied to target/aars/{main,test}, puts their classes on the class
# path, mends the few aapt2-only constructs in copies of their res/, and runs Debian's aapt (aapt1) once over the
# app's res and theirs: target/app-res.apk for Robolectric and target/generated-sources/aapt/**/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/classes $T/test-classes $T/generated-sources/aapt

unpack() { # scope, classes dir
  local aar name dir
  for aar in $T/aars/$1/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aapt/$1/$name
    [ "$1" = test ] && [ -e $T/aars/main/$name.aar ] && continue
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
      done
      if [ -d "$dir/res" ]; then fix_res "$dir/res"; fi
    fi
  done
}

fix_res() { # aapt2-only constructs -> aapt1
  local res=$1 macros
  find "$res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{(<attr )format="[^"]*" (name="android:[^"]+")}{$1$2}g;
    s{(<attr name="android:[^"]+") format="[^"]*"}{$1}g;'
  macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" || true)
  if [ -n "$macros" ]; then
    while IFS= read -r m; do
      local n=${m#*name=\"}; n=${n%%\"*}; local v=${m#*\">}; v=${v%</macro>}
      { grep -rlF "@macro/$n" "$res" || true; } | xargs -r sed -i "s|@macro/$n\\b|$v|g"
    done <<< "$macros"
    { grep -rlE '<macro ' "$res" || true; } | xargs -r sed -i -E '/<macro name=[^>]*>[^<]*<\/macro>/d'
  fi
  # ids referenced before the layout that creates them: declare them once
  local created declared
  created=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$res" | sed 's|@+id/||' | sort -u || true)
  declared=$(grep -rhoE '<item (type="id" name|name="[^"]+" type="id")[^>]*' "$res" \
    | grep -oE 'name="[^"]+"' | sed 's/name="//; s/"//' | sort -u || true)
  local missing; missing=$(comm -23 <(echo "$created") <(echo "$declared") | sed '/^$/d')
  if [ -n "$missing" ]; then
    mkdir -p "$res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
      echo "$missing" | sed 's|.*|<item type="id" name="&"/>|'; echo '</resources>'; } > "$res/values/aapt1-ids.xml"
  fi
}

unpack main $T/classes
unpack test $T/test-classes

aapt package -f -x -M src/aapt-shim/AndroidManifest.xml -S src/aapt-shim/res -F $T/aapt/android-shim.apk

args=(); pkgs=()
for dir in $T/aapt/main/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="//; s/"//')")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/aapt/*
[ -d src/main/assets ] && args=(-A src/main/assets "${args[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -I $T/aapt/android-shim.apk \
  -S src/main/res "${args[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/app-res.apk 2>&1 \
  | grep -vE 'ResourceType W|Package not found for resource #0101|^$' || true
[ -f $T/generated-sources/aapt/com/solrinex/tucsy/R.java ] || { echo "aapt failed"; exit 1; }
