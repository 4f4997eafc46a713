#!/bin/bash
# Links the source files that sources.txt names (paths or globs under src/main/java) into target/staged.
set -e
cd "$(dirname "$0")"
rm -rf target/staged; mkdir -p target/staged
shopt -s globstar nullglob
while read -r pat; do
  [[ -z "$pat" || "$pat" == \#* ]] && continue
  for f in ../src/main/java/$pat; do
    [ -f "$f" ] || continue
    rel=${f#../src/main/java/}; mkdir -p "target/staged/$(dirname "$rel")"
    ln -sf "$(realpath "$f")" "target/staged/$rel"
  done
done < sources.txt
