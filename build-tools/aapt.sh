#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes
# into the class folders, their resources beside them), rewrites the resource syntax that Debian's
# aapt v1 rejects, and makes R.java and the resource package (.ap_) that Robolectric loads.
set -euo pipefail
target=$1 gen=$2 apk=$3
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

read_list() { [[ -s $1 ]] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t main < <(read_list "$target/aars-main.txt")
mapfile -t test < <(read_list "$target/aars-test.txt")

res_args=() packages=()
unpack() { # aar, class folder
  local aar=$1 classes=$2 dir; dir=$work/$(basename "$aar" .aar)
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null; done
  if [[ -d $dir/res ]]; then res_args+=(-S "$dir/res"); fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "${main[@]}"; do unpack "$aar" "$target/classes"; done
for aar in "${test[@]}"; do
  printf '%s\n' "${main[@]}" | grep -qxF "$aar" || unpack "$aar" "$target/test-classes"
done

# aapt v1 syntax: <id name>, format= on android: attrs in styleables, percent dimens.
find "$work" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{(<declare-styleable.*?</declare-styleable>)}{ my $b = $1; $b =~ s{(<attr\b[^>]*>)}{ my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge; $b }gse;
  s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" name="$1">$2</item>}g;'

# Every id named in app or library XML, declared once (libraries refer to ids before defining them).
ids=$work/ids/res/values; mkdir -p "$ids"
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$base/src/main/res" "$work" --include='*.xml' 2>/dev/null \
    | sed 's/.*id\///' | sort -u | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" \
  -S "$base/src/main/res" "${res_args[@]}" -S "$work/ids/res" -A "$base/src/main/assets" \
  ${extra:+--extra-packages "$extra"}
