#!/usr/bin/env bash
# The Android steps of the Maven build (called by maven-antrun-plugin, see pom.xml):
#   unpack <target>            unzip the AARs: classes to target/classes (test AARs to target/test-classes),
#                              resources rewritten for Debian's aapt v1, manifests listed for the merger
#   aapt <target> <framework>  compile src/main/res with the libraries' res: R classes and resources.ap_
set -euo pipefail
cmd=$1; target=$2
aar=$target/aar

unpack() {
  mkdir -p "$aar"
  local list; list=$(cd "$target/aar-files" && find . -name '*.aar' | sort)
  if [ "$list" != "$(cat "$aar/stamp" 2>/dev/null)" ]; then
    rm -rf "$aar" "$target/classes" "$target/test-classes"
    mkdir -p "$aar" "$target/classes" "$target/test-classes"
    for kind in main test; do
      for f in "$target/aar-files/$kind"/*.aar; do
        [ -e "$f" ] || continue
        local d="$aar/$kind/$(basename "$f" .aar)" out="$target/classes"
        [ $kind = test ] && out="$target/test-classes"
        mkdir -p "$d"; unzip -q -o "$f" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
          [ -f "$j" ] && { unzip -qq -n "$j" -d "$out" -x 'META-INF/*' '*/R.class' '*/R$*.class' 2>/dev/null || [ $? = 11 ]; }
        done
        [ -d "$d/res" ] && fix_res "$d/res"
        true
      done
    done
    echo "$list" > "$aar/stamp"
  fi
  find "$aar/main" -maxdepth 2 -name AndroidManifest.xml | sort | paste -sd: | tr -d "\n" > "$aar/manifests.txt"
}

# Debian's aapt v1 rejects some constructs of newer library resources
fix_res() {
  local res=$1; local -; set +e +o pipefail
  rm -rf "$res"/*-v3?                                                     # API 31+ system colours
  # <macro name="m">v</macro> definitions: inline their references, then drop them
  local macros; macros=$(grep -rhoP '<macro name="\K[^"]+">[^<]*' "$res/values" 2>/dev/null || true)
  if [ -n "$macros" ]; then
    while IFS= read -r m; do
      local name=${m%%\">*} val=${m#*\">}
      grep -rlF "@macro/$name\"" "$res" | xargs -r sed -i "s|@macro/$name\"|${val//|/\\|}\"|g"
      grep -rlF "@macro/$name<" "$res" | xargs -r sed -i "s|@macro/$name<|${val//|/\\|}<|g"
    done <<< "$macros"
    grep -rl '<macro ' "$res" | xargs -r sed -i '/<macro /d'
  fi
  grep -rl '<id name=' "$res" | xargs -r sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g'
  grep -rl 'android:lStar' "$res" | xargs -r sed -i -E \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
    -e 's| android:lStar="[^"]*"||g'
  grep -rl '<attr [a-z="]* *name="android:' "$res" | xargs -r sed -i -E -e 's|(<attr name="android:[^"]+") format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" (name="android:[^"]+")|<attr \1|g'
  find "$res" -mindepth 1 -maxdepth 1 -type d ! -name 'values*' -print0 | xargs -0 -r grep -rl '="@id/' | xargs -r sed -i 's|="@id/|="@+id/|g'
  grep -rl '<dimen name="[^"]*">[0-9.]*%</dimen>' "$res" | xargs -r sed -i -E \
    's|<dimen name="([^"]+)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g'
}

run_aapt() {
  local framework=$1 r=$target/generated-sources/r
  local sum; sum=$( { find src/main/res src/main/assets -type f -print0 | sort -z | xargs -0 -r md5sum; md5sum pom.xml src/main/AndroidManifest.xml build/android.sh;
                      cat "$aar/stamp"; } | md5sum)
  if [ "$sum" = "$(cat "$aar/aapt.stamp" 2>/dev/null)" ] && [ -f "$target/resources.ap_" ]; then return; fi
  local args=() pkgs=()
  [ -d src/main/assets ] && args+=(-A src/main/assets)
  for d in "$aar"/main/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    [ -d "$d/assets" ] && args+=(-A "$d/assets")
    local p; p=$(perl -0ne 'print $1 if /<manifest[^>]*\spackage="([^"]+)"/' "$d/AndroidManifest.xml")
    [ -n "$p" ] && pkgs+=("$p")
  done
  rm -rf "$r"; mkdir -p "$r"
  aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
    -S src/main/res "${args[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$r" -F "$target/resources.ap_"
  find "$r" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/\s*}{}gs'
  mkdir -p "$target/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bravelin\n' \
    "$target/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
  echo "$sum" > "$aar/aapt.stamp"
}

case $cmd in
  unpack) unpack ;;
  aapt) run_aapt "$3" ;;
esac
