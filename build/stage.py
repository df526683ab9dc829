#!/usr/bin/env python3
"""Stages the sources the build compiles: src/main/java less the patterns of build/exclude.txt (one glob a
line, relative to src/main/java: '*' within a folder, '**' across folders; '#' starts a comment; '!' before a
glob takes it back in), less piece files named like A.2.kt (not yet merged)
and less the committed R.java (aapt makes R from res/). Writes BuildConfig.java beside them.
Usage: stage.py <project root> <out dir> [--all]   (--all stages every non-piece file)"""
import os, re, shutil, sys

root, out = sys.argv[1], sys.argv[2]
everything = "--all" in sys.argv
src = os.path.join(root, "src/main/java")
patterns = []
if not everything:
    for line in open(os.path.join(root, "build/exclude.txt")):
        line = line.split("#", 1)[0].strip()
        if line:
            patterns.append(line)
def glob(pattern):
    return re.compile("".join(".*" if t == "**" else "[^/]*" if t == "*" else "[^/]" if t == "?" else re.escape(t)
                              for t in re.split(r"(\*\*|\*|\?)", pattern)))

piece = re.compile(r"\.\d+\.kt$")
if os.path.isdir(out):
    shutil.rmtree(out)
for d, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(d, f), src)
        if piece.search(f) or rel == "com/selderel/termio/R.java":
            continue
        out_of_build = False
        for p in patterns:
            if glob(p.lstrip("!")).fullmatch(rel):
                out_of_build = not p.startswith("!")
        if out_of_build:
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(src, rel), os.path.join(out, rel))
bc = os.path.join(out, "com/selderel/termio/BuildConfig.java")
os.makedirs(os.path.dirname(bc), exist_ok=True)
with open(bc, "w") as f:
    f.write("""package com.selderel.termio;

/** Written by build/stage.py, as Gradle would generate it. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    /** A placeholder OAuth web client id: no real key. */
    public static final String GOOGLE_WEB_CLIENT_ID = "000000000000-placeholder.apps.googleusercontent.com";
}
""")
