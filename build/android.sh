#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied, merges
# their manifests into the app's, links all resources with Debian's aapt and compiles the
# libraries' R classes. Arguments: the build directory and manifest-merger's class path.
set -euo pipefail
target=$1 merger_classpath=$2
project=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar generated=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
rm -rf "$generated"

unpack() { # AAR folder, class output folder
  local file folder
  for file in "$1"/*.aar; do
    folder=${file%.aar}
    rm -rf "$folder" && mkdir -p "$folder"
    (cd "$folder" && jar xf "$file")
    for jar in "$folder"/classes.jar "$folder"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
  done
}
unpack "$aar/main" "$target/classes"
unpack "$aar/test" "$target/test-classes"

libraries=() resources=() packages=()
for folder in "$aar"/main/*/; do
  libraries+=("${folder}AndroidManifest.xml")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${folder}AndroidManifest.xml" | head -1)")
  if [ -d "${folder}res" ]; then
    resources+=(-S "${folder}res")
    # aapt v1 wants <item type="id"> for <id>, and lacks the API 31 attribute android:lStar.
    find "${folder}res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e '/android:lStar/d' {} +
  fi
done

java -cp "$merger_classpath" com.android.manifmerger.Merger \
  --main "$project/src/main/AndroidManifest.xml" \
  --libs "$(IFS=:; echo "${libraries[*]}")" \
  --property MIN_SDK_VERSION=26 --property TARGET_SDK_VERSION=34 \
  --placeholder applicationId=pl.brirevel.webpanel \
  --out "$target/AndroidManifest.xml"

mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$project/src/main/res" "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$generated" -F "$target/resources.ap_"

# The app's R.java is committed; only the libraries' R classes are compiled here.
rm "$generated/pl/brirevel/webpanel/R.java"
find "$generated" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pl.brirevel.webpanel
EOF
