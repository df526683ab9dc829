#!/usr/bin/env python3
"""Compiles the app's resources with Debian's aapt (v1) against the API-29 framework-res.apk, together with
the res/ of every AAR that build/libs unpacked (so that library code finds its own R classes), and writes:
  <target>/generated-sources/r/...R.java   the app's R (ids pinned by res/values/public.xml) and the libraries' R
  <target>/aapt/app.ap_                    the resource package Robolectric loads (assets inside)
  <target>/test-classes/com/android/tools/test_config.properties   where Robolectric looks for them
The AARs' res/ are copied and rewritten into forms aapt v1 and the API-29 framework know.
Usage: aapt.py <project root> <app module target dir>"""
import glob, os, re, shutil, subprocess, sys

root, target = sys.argv[1], os.path.abspath(sys.argv[2])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aars = sorted(glob.glob(os.path.join(root, "build/libs/target/aars/*")))
work = os.path.join(target, "aapt")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)

dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
framework_attrs = set(re.findall(r"android:attr/(\w+)", dump))

def known(m):  # android:X attributes the API-29 framework has
    return m.group(1) in framework_attrs

def rewrite_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'\s*<attr name="android:(\w+)"[^>]*/>', lambda m: m.group(0) if known(m) else "", text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:\w+")', r"<attr \1", text)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if known(m) else "", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text, macros

def rewrite_xml(text):
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if known(m) else "", text)
    return text

res_dirs, packages = [d for d in [os.path.join(root, "src/main/res")] if os.path.isdir(d)], []
for aar in aars:
    res = os.path.join(aar, "res")
    rtxt = os.path.join(aar, "R.txt")
    if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(aar, "AndroidManifest.xml")).read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if not os.path.isdir(res):
        continue
    out = os.path.join(work, "libres", os.path.basename(aar))
    macros = {}
    for folder in sorted(os.listdir(res)):
        v = re.search(r"-v(\d+)$", folder)
        if v and int(v.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            dest = os.path.join(out, folder, f)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy2(path, dest)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text, found = rewrite_values(text)
                macros.update(found)
            else:
                text = rewrite_xml(text)
            open(dest, "w", encoding="utf-8").write(text)
    for path in glob.glob(os.path.join(out, "**/*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
    res_dirs.append(out)

assets = os.path.join(work, "assets")
if os.path.isdir(os.path.join(root, "src/main/assets")):
    shutil.copytree(os.path.join(root, "src/main/assets"), assets)
os.makedirs(os.path.join(assets, "xterm"), exist_ok=True)
xterm = os.path.join(root, "build/xterm/node_modules/@xterm/xterm")
if not os.path.isdir(xterm):
    subprocess.run(["npm", "ci", "--no-audit", "--no-fund", "--prefix", os.path.join(root, "build/xterm")], check=True)
if os.path.isdir(xterm):
    shutil.copy2(os.path.join(xterm, "lib/xterm.js"), os.path.join(assets, "xterm/xterm.js"))
    shutil.copy2(os.path.join(xterm, "css/xterm.css"), os.path.join(assets, "xterm/xterm.css"))

rsrc = os.path.join(target, "generated-sources/r")
shutil.rmtree(rsrc, ignore_errors=True)
os.makedirs(rsrc)
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
apk = os.path.join(work, "app.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
       "-J", rsrc, "-F", apk, "-A", assets, "--extra-packages", ":".join(sorted(set(packages)))]
for d in res_dirs:
    cmd += ["-S", d]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit(r.returncode)

props = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(props), exist_ok=True)
with open(props, "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=com.selderel.termio\n")
