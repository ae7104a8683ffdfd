#!/usr/bin/env python3
"""Build step (run by Maven at generate-sources): unpacks the AAR dependencies, puts their classes
on the compile class path, prepares their resources for Debian's aapt2, links them with the app's
resources into an .ap_ and writes R.java for the app and every library package, then tells
Robolectric where the linked resources are.

usage: android_res.py <project dir> <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

project, build = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
work = os.path.join(build, 'android')
classes = os.path.join(build, 'classes')
test_classes = os.path.join(build, 'test-classes')
r_dir = os.path.join(build, 'generated-sources', 'r')
for d in (work, classes, test_classes, r_dir):
    os.makedirs(d, exist_ok=True)


def unpack(aar, dest_classes):
    """Unzips one AAR once; its classes.jar and libs/*.jar go into dest_classes."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, 'aar', name)
    if not os.path.exists(os.path.join(out, '.done')):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for m in z.namelist():
                        if m.endswith('.class') and not m.startswith('META-INF/') or m.endswith('.kotlin_module'):
                            z.extract(m, dest_classes)
        open(os.path.join(out, '.done'), 'w').close()
    return out


NEW_QUALIFIER = re.compile(r'-v(3[0-9]|[4-9][0-9])\b')
MACRO = re.compile(r'<macro name="([^"]+)">(.*?)</macro>', re.S)


def prepare_res(src, dest):
    """Copies a library's res/ so that this aapt2 (API 29 framework) can compile it."""
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(src):
        if NEW_QUALIFIER.search(folder):
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dest, folder))
    files = [f for f in glob.glob(os.path.join(dest, '**', '*.xml'), recursive=True)]
    texts = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {}
    for t in texts.values():
        for name, value in MACRO.findall(t):
            macros[name] = value.strip()
    for _ in range(10):
        changed = False
        for k, v in macros.items():
            nv = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), v)
            if nv != v:
                macros[k], changed = nv, True
        if not changed:
            break
    for f, t in texts.items():
        n = MACRO.sub('', t)
        n = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), n)
        n = n.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        n = re.sub(r'\s+android:lStar="[^"]*"', '', n)
        if n != t:
            open(f, 'w', encoding='utf-8').write(n)


def aapt2(*args):
    r = subprocess.run(['aapt2', *args], capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt2 ' + args[0] + ' failed')


packages, overlays = [], []
for aar in sorted(glob.glob(os.path.join(build, 'aars', '*.aar'))):
    out = unpack(aar, classes)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and os.listdir(res):
        flat = os.path.join(work, 'flat', os.path.basename(out) + '.zip')
        if not os.path.exists(flat):
            os.makedirs(os.path.dirname(flat), exist_ok=True)
            prepared = os.path.join(work, 'res', os.path.basename(out))
            prepare_res(res, prepared)
            aapt2('compile', '--dir', prepared, '-o', flat)
        overlays.append(flat)
for aar in sorted(glob.glob(os.path.join(build, 'test-aars', '*.aar'))):
    unpack(aar, test_classes)

app_flat = os.path.join(work, 'app.zip')
if os.path.exists(app_flat):
    os.remove(app_flat)
aapt2('compile', '--dir', os.path.join(project, 'src', 'main', 'res'), '-o', app_flat)
manifest = os.path.join(project, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(work, 'app.ap_')
shutil.rmtree(r_dir)
link = ['link', '-o', apk, '-I', FRAMEWORK, '--manifest', manifest, '--min-sdk-version', '24',
        '--target-sdk-version', '34', '--auto-add-overlay', '--java', r_dir,
        '--extra-packages', ':'.join(sorted(set(packages)))]
for flat in overlays:
    link += ['-R', flat]
aapt2(*link, app_flat)

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cysara.changliao\n'
            % (os.path.abspath(apk), os.path.abspath(manifest)))
