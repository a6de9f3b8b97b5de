#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into
BUILD/aars, puts their classes on the class path (BUILD/classes), makes their resources
readable by Debian's aapt v1 (edits only the unpacked copies), then links them with the app's
own resources into BUILD/res.ap_ and writes every R class into BUILD/generated-sources/r.
Usage: prepare-res.py BUILD_DIR"""
import glob, os, re, shutil, subprocess, sys, zipfile

build = os.path.abspath(sys.argv[1])
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = '/usr/share/android-framework-res/framework-res.apk'
unpacked, classes = os.path.join(build, 'aar'), os.path.join(build, 'classes')
assets = os.path.join(build, 'assets')
gen = os.path.join(build, 'generated-sources', 'r')
for d in (unpacked, gen, assets):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    # android:lStar is newer than the API 29 framework; core reads ColorStateListItem_android_lStar
    return text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')


packages, res_dirs = [], []
for aar in sorted(glob.glob(os.path.join(build, 'aars', '*.aar'))):
    out = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/versions/')])
    with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if os.path.isdir(os.path.join(out, 'assets')):  # threetenabp's TZDB.dat, for one
        shutil.copytree(os.path.join(out, 'assets'), assets, dirs_exist_ok=True)
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        continue
    res_dirs.append(res)
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = fix_values(text)
        else:
            new = re.sub(r'\s+android:lStar="[^"]*"', '', re.sub(r'"@id/', '"@+id/', text))
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)

packages.append('com.dratarel.androidtvprogramguide')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
       '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml')]
for res in [os.path.join(root, 'src', 'main', 'res')] + res_dirs:
    cmd += ['-S', res] if os.path.isdir(res) else []
cmd += ['-A', assets] if os.path.isdir(assets) else []
cmd += ['-I', framework, '-J', gen, '-F', os.path.join(build, 'res.ap_'),
        '--extra-packages', ':'.join(p for p in packages if p != 'bg.go.quatedex')]
subprocess.run(cmd, check=True)

config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=bg.go.quatedex\n'
            % (os.path.join(root, 'src', 'main', 'AndroidManifest.xml'), os.path.join(build, 'res.ap_')))
