#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar/main (compile/runtime scope) and target/aar/test (test scope only).
#  1. Unzips each AAR to target/aar/x/<name>/; its classes.jar (and libs/*.jar) go to target/classes
#     (main AARs) or target/test-classes (test-only AARs), which puts them on kotlinc's, javac's
#     and surefire's class paths.
#  2. aapt (v1, Debian package "aapt") links src/main/res + every AAR's res/ + src/main/assets against
#     Debian's framework-res.apk, writes R.java for the app package and (--extra-packages) for every
#     AAR package that has resources, and the resource APK target/app-resources.ap_ that Robolectric
#     loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "${1:-.}"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] \
  || { echo "aar-prepare: needs /usr/bin/aapt and $FRAMEWORK_RES (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_args=(-S src/main/res -S stubs/agentweb/res)
kotlin_cp=()
extra_pkgs=()
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qo "$j" -d "$out"
        if [ $scope = main ]; then kotlin_cp+=("$PWD/$j"); fi
      fi
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && extra_pkgs+=("$pkg")
    fi
  done
done
# kotlinc class path (see pom.xml): the compile-scope jars + the AARs' classes.jar, without target/classes
{ echo "-classpath"
  { tr ':' '\n' < "$T/compile.classpath" | grep -v '\.aar$'; printf '%s\n' "${kotlin_cp[@]}"; } | paste -sd:
} > "$T/kotlinc-main.args"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")" \
  -F "$T/app-resources.ap_"
echo "aar-prepare: linked $(( ${#res_args[@]} / 2 )) res dirs; R.java for the app + ${#extra_pkgs[@]} library packages"
