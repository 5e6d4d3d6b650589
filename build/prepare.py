#!/usr/bin/env python3
"""Build step that the Android Gradle plugin does on a phone build, for Maven here.

Unpacks every AAR that Maven copied to target/aar (classes into target/classes, test-only ones
into target/test-classes), merges the AARs' manifests into the app's, and runs Debian's aapt over
the app's and the AARs' resources: it writes the R classes of every package and
target/resources.apk, then tells Robolectric where they are (test_config.properties).
Usage: prepare.py <project dir> <target dir>
"""
import glob
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])

res_dir = os.path.join(base, "src/main/res")
assets_dir = os.path.join(base, "src/main/assets")
app_manifest = os.path.join(base, "src/main/AndroidManifest.xml")
work = os.path.join(target, "aar/x")
apk = os.path.join(target, "resources.apk")
gen_r = os.path.join(target, "generated-sources/r")
main_aars = set(os.listdir(os.path.join(target, "aar/main")))
all_aars = sorted(glob.glob(os.path.join(target, "aar/all/*.aar")))


def newest(paths):
    times = [os.path.getmtime(p) for top in paths if os.path.exists(top)
             for p in [top] + [os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs]]
    return max(times or [0])


# Nothing changed since the last run: keep its output.
if os.path.exists(apk) and os.path.getmtime(apk) > newest(
        [res_dir, assets_dir, app_manifest, os.path.join(target, "aar/all"), __file__]):
    sys.exit(0)


def fix_values(text):
    # aapt v1 knows neither <id name=…/> in values files nor the API 31 attribute lStar.
    text = re.sub(r"<id(\s)", r'<item type="id"\1', text).replace("</id>", "</item>")
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    return re.sub(r'\s(android|app):lStar="[^"]*"', "", text)


manifests, res_dirs, packages = [], [], []
for aar in all_aars:
    name = os.path.basename(aar)[:-4]
    classes = os.path.join(target, "classes" if os.path.basename(aar) in main_aars else "test-classes")
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(work, name, entry)
                z.extract(entry, os.path.join(work, name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [e for e in j.namelist() if e != "META-INF/MANIFEST.MF"])
            elif entry.startswith("res/") and not entry.endswith("/"):
                out = os.path.join(work, name, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = fix_values(data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
            elif entry == "AndroidManifest.xml":
                manifests.append(ET.fromstring(z.read(entry)))
    if os.path.isdir(os.path.join(work, name, "res")):
        res_dirs.append(os.path.join(work, name, "res"))

# Merged manifest: the app's, plus what each library declares for its components.
tree = ET.parse(app_manifest)
root = tree.getroot()
app_pkg = root.get("package")
application = root.find("application")
have = {(e.tag, e.get(A + "name")) for e in list(root) + list(application)}
for lib in manifests:
    pkg = lib.get("package")
    packages.append(pkg)
    items = [e for e in lib if e.tag == "uses-permission"]
    lib_app = lib.find("application")
    items += list(lib_app) if lib_app is not None else []
    for e in items:
        n = e.get(A + "name", "")
        if n.startswith("."):
            e.set(A + "name", pkg + n)
        key = (e.tag, e.get(A + "name"))
        if key in have:
            continue
        have.add(key)
        (root if e.tag == "uses-permission" else application).append(e)
for e in root.iter():
    for k in [k for k in e.attrib if k.startswith(TOOLS)]:
        del e.attrib[k]
    for k, v in e.attrib.items():
        e.set(k, v.replace("${applicationId}", app_pkg))
merged = os.path.join(target, "aar/AndroidManifest.xml")
tree.write(merged, encoding="utf-8", xml_declaration=True)

os.makedirs(gen_r, exist_ok=True)
extra = sorted({p for p in packages if p and p != app_pkg})
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, "-I", FRAMEWORK,
       "-J", gen_r, "-F", apk, "--extra-packages", ":".join(extra), "-S", res_dir]
for d in res_dirs:
    cmd += ["-S", d]
if os.path.isdir(assets_dir):
    cmd += ["-A", assets_dir]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\n"
            f"android_merged_assets={assets_dir}\nandroid_custom_package={app_pkg}\n")
