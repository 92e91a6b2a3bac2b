#!/usr/bin/env bash
# Packages src/main/res into target/resources.ap_ with Debian's aapt, giving every resource
# the id that src/main/java/net/pellaro/android/R.java gives it (R.java stays the compiled R class).
# $1: the framework-res.apk to link against.
set -eu
cd "$(dirname "$0")"
framework=$1
out=target/aapt
rm -rf "$out" && mkdir -p "$out/gen"
cp -r src/main/res "$out/res"
manifest=src/main/AndroidManifest.xml

# 1. The resources that res/ defines, with ids of aapt's choosing.
aapt package -f -M "$manifest" -S "$out/res" -I "$framework" -J "$out/gen" -P "$out/listed.xml"

# 2. Each id rewritten with R.java's value for the same type/name; ids declared in values too.
awk '
	FNR == NR {
		if (match($0, /public static final class [a-z_]+/)) { type = substr($0, RSTART + 26, RLENGTH - 26) }
		else if (match($0, /public static final int [A-Za-z0-9_]+ = -?[0-9]+;/)) {
			split(substr($0, RSTART + 24, RLENGTH - 25), kv, " = ")
			ids[type "/" kv[1]] = sprintf("0x%08x", kv[2])
		}
		next
	}
	/<public / {
		match($0, /type="[^"]+"/); t = substr($0, RSTART + 6, RLENGTH - 7)
		match($0, /name="[^"]+"/); n = substr($0, RSTART + 6, RLENGTH - 7)
		if (!((t "/" n) in ids)) { print "R.java does not name " t "/" n > "/dev/stderr"; exit 1 }
		sub(/id="[^"]+"/, "id=\"" ids[t "/" n] "\"")
		print
		if (t == "id") print "  <item type=\"id\" name=\"" n "\"/>"
		next
	}
	{ print }
' src/main/java/net/pellaro/android/R.java "$out/listed.xml" > "$out/res/values/public.xml"

# 3. Packaged again with those ids.
aapt package -f -M "$manifest" -S "$out/res" -I "$framework" -J "$out/gen" -F target/resources.ap_
