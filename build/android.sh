#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven does not put on a classpath and
# makes R and target/resources.ap_ with Debian's aapt.
# $1: the runtime AARs, $2: the test-scope AARs (':'-separated, as dependency:build-classpath writes them).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, folder that gets its classes
	local name; name=$(basename "$1" .aar)
	if [ ! -d "$T/aars/$name" ]; then
		unzip -q -o "$1" -d "$T/aars/$name"
		# aapt v1 rejects the <id name="x"/> form in some values files
		find "$T/aars/$name" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
	fi
	for jar in "$T/aars/$name/classes.jar" "$T/aars/$name"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
	done
	return 0
}

IFS=: read -ra RUNTIME <<< "${1:-}"
IFS=: read -ra TEST <<< "${2:-}"
for aar in "${RUNTIME[@]}"; do unpack "$aar" $T/classes; done
for aar in "${TEST[@]}"; do
	[[ ":${1:-}:" == *":$aar:"* ]] || unpack "$aar" $T/test-classes
done

# android:lStar (API 31) is used by androidx core but absent from the API 29 framework apk: a one-attribute stub
LSTAR=$T/lstar
if [ ! -f $LSTAR/lstar.apk ]; then
	mkdir -p $LSTAR/res/values
	echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $LSTAR/AndroidManifest.xml
	cat > $LSTAR/res/values/public.xml <<'EOF'
<resources>
	<attr name="lStar" format="float"/>
	<public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
	aapt package -f -x -M $LSTAR/AndroidManifest.xml -S $LSTAR/res -I $FRAMEWORK -F $LSTAR/lstar.apk 2>/dev/null
fi

RES=(-S src/main/res)
EXTRA=()
for aar in "${RUNTIME[@]}"; do
	dir=$T/aars/$(basename "$aar" .aar)
	[ -d "$dir/res" ] && RES+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
	-I $FRAMEWORK -I $LSTAR/lstar.apk -J $T/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${EXTRA[*]}")" -F $T/resources.ap_ > $T/aapt.log 2>&1; then
	grep -v 'entry count inconsistent' $T/aapt.log
	exit 1
fi
