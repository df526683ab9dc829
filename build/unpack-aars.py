#!/usr/bin/env python3
"""Unpacks each AAR that maven-dependency-plugin copied to <target>/aar-files:
the whole AAR to <target>/aars/<name>/ (its res/ and manifest are read by build/aapt.py),
its classes.jar and libs/*.jar into <target>/classes, so that the module's jar carries them."""
import io, os, shutil, sys, zipfile

target = sys.argv[1]
src = os.path.join(target, "aar-files")
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)
shutil.rmtree(os.path.join(target, "aars"), ignore_errors=True)
# androidx.compose after org.jetbrains.compose, so that the androidx classes win where both have one
names = sorted(os.listdir(src) if os.path.isdir(src) else [], key=lambda n: (not n.startswith("org.jetbrains.compose"), n))
for name in names:
    if not name.endswith(".aar"):
        continue
    out = os.path.join(target, "aars", name[:-4])
    with zipfile.ZipFile(os.path.join(src, name)) as aar:
        aar.extractall(out)
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    for member in jar.namelist():
                        if member.endswith("/") or member.startswith("META-INF/") and member.endswith((".SF", ".RSA", ".DSA")):
                            continue
                        jar.extract(member, classes)
