#!/usr/bin/env python3
# Maven puts no AAR on a class path. This unpacks the classes of the AARs that copy-dependencies
# put in <aar dir> into <classes dir>; with "aapt" it also makes R and target/resources.ap_ from the
# app's manifest and res/ and the AARs' res/.
# Usage: python3 build/aars.py <aar dir> <classes dir> [aapt]
import io
import os
import re
import subprocess
import sys
import zipfile

MAIN_AARS = "target/aars"


def unpack(aar_dir, classes_dir):
    res_dirs, packages = [], []
    skip = aar_dir != MAIN_AARS and os.path.isdir(MAIN_AARS)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar") or (skip and os.path.exists(os.path.join(MAIN_AARS, name))):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            entries = aar.namelist()
            for entry in entries:
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        jar.extractall(classes_dir, [n for n in jar.namelist() if not n.startswith("META-INF/")])
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            if "R.txt" in entries and aar.read("R.txt").strip():
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
            # androidx res/ clashes with the support library's in aapt; their R still comes from --extra-packages.
            if res and not name.startswith("androidx."):
                folder = os.path.join("target/aar-res", name[:-4])
                aar.extractall(folder, res)
                res_dirs.append(os.path.join(folder, "res"))
    return res_dirs, packages


def aapt(res_dirs, packages):
    os.makedirs("target/generated-sources/r", exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for folder in res_dirs:
        command += ["-S", folder]
    command += ["-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_",
                "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    found = unpack(sys.argv[1], sys.argv[2])
    if sys.argv[3:] == ["aapt"]:
        aapt(*found)
