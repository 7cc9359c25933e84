#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) in the project root, after
# copy-dependencies has put the AARs in target/aar/{compile,test}/. Makes:
#  - AAR classes (classes.jar, libs/*.jar) in target/classes and target/test-classes;
#  - target/generated-sources/android: R.java files (final ids) and the AIDL interfaces;
#  - target/resources.ap_ and Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
T=$PWD/target GEN=$PWD/target/generated-sources/android FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

LINK=() PKGS=()
for scope in compile test; do
  for a in "$T/aar/$scope"/*.aar; do
    x=$T/aar-x/$(basename "$a" .aar)
    if [ ! -d "$x" ] || [ "$a" -nt "$x" ]; then rm -rf "$x" "$x.zip"; mkdir -p "$x"; unzip -qo "$a" -d "$x"; fi
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    [ $scope = compile ] || continue
    # an R in the library's own package, only where its classes use it
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ "$(unzip -p "$x/classes.jar" | grep -acF "${pkg//.//}/R\$" || true)" = 0 ] || PKGS+=("$pkg")
    [ -d "$x/res" ] || continue
    # make the library's resources link against framework-res (API 29); compile them once
    if [ ! -f "$x.zip" ]; then
      rm -rf "$x"/res/*-v3[0-9]*
      find "$x/res" -name '*.xml' -print0 | xargs -0 perl -0 -e '
        my (%m, %f);
        for (@ARGV) { open my $h, "<", $_ or die; local $/; $f{$_} = <$h>; $m{$1} = $2 while $f{$_} =~ m{<macro name="([^"]+)">([^<]*)</macro>}g }
        for (@ARGV) { my $s = $f{$_};
          $s =~ s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
          $s =~ s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
          1 while $s =~ s{\@macro/([\w.]+)}{$m{$1} // die "no macro $1"}ge;
          if ($s ne $f{$_}) { open my $h, ">", $_ or die; print $h $s } }'
      aapt2 compile --dir "$x/res" -o "$x.zip"
    fi
    LINK+=(-R "$x.zip")
  done
done

# App resources linked over the libraries': R.java files and the resource apk.
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${LINK[@]}" -R "$T/app-res.zip" \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -o "$T/resources.ap_"

find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$GEN" {} \;

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.prirara.zeo
EOF
