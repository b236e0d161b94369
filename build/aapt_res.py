#!/usr/bin/env python3
"""Compile the app's and the AARs' resources with Debian's aapt (v1) for Robolectric.

Called once from the pom (maven-antrun-plugin, phase generate-sources). Needs python3 (stdlib
only), aapt and android-framework-res (Debian), and javap from the running JDK.

 0. Unpacks the AARs that maven-dependency-plugin copied (it has no unarchiver for .aar) and puts
    the classes of their classes.jar on the main or test output directory.
 1. Copies the app's res and every AAR's res into OUT/res/NN-name (app first, then each library
    before its dependencies), rewriting what only aapt2 accepts:
    <macro> definitions are dropped and every @macro/x reference is replaced by the macro's value;
    inline <aapt:attr> XML is moved into a sibling file (name__N.xml) and referenced by name;
    <id name=x/> -> <item type="id" name=x/>; <dimen>30%</dimen> -> <item type="dimen">;
    format="" dropped from <attr name="android:x"> inside declare-styleables;
    every @+id/x (and every <public type="id">) also declared in values, for forward references.
 2. Framework resources the XML names but Debian's framework-res.apk (API 29) lacks (android:lStar,
    @android:color/system_*, ...) go into a tiny stand-in "android" package (aapt -x), each with
    its real id read from android-all's android.R, so aapt links them to the ids that
    Robolectric's SDK framework has. Nothing is dropped.
 3. aapt package -> OUT/resources.ap_ and OUT/R.txt (the app's own R.java goes to OUT/rjava and is
    never compiled: the app keeps its own hand-written R).
 4. One R.java per AAR package, names from the AAR's R.txt, values from the compiled OUT/R.txt.
 5. Optionally checks a hand-kept R.java against the compiled table (fails on any difference).
    The same R.java pins the app's ids first (<public> entries written into the app's res copy),
    so the ids that the code was written with keep their values.
"""
import argparse
import io
import os
import re
import shutil
import subprocess
import sys
import xml.dom.minidom as minidom
import xml.etree.ElementTree as ET
import zipfile

AAPT_NS = 'http://schemas.android.com/aapt'
POM_NS = '{http://maven.apache.org/POM/4.0.0}'
# attr formats for framework attrs newer than API 29 (anything else gets a permissive format)
EXT_ATTR_FORMATS = {'lStar': 'float'}
ANY_FORMAT = 'reference|string|integer|boolean|color|float|dimension|fraction'


def die(msg):
    sys.exit('aapt_res.py: ' + msg)


# the stand-in package shares id 0x01 with framework-res.apk; libandroidfw warns about that
NOISE = re.compile(r'ResourceType W .*(entry count inconsistent|beyond type entryCount|larger than entry count)'
                   r'|warning: Package not found for resource #01')


def run(cmd):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    out = '\n'.join(l for l in r.stdout.splitlines() if l.strip() and not NOISE.search(l))
    if r.returncode:
        die('command failed (%d): %s\n%s' % (r.returncode, ' '.join(cmd), out))
    return out


# ---------------------------------------------------------------- AARs
def unpack_aars(root, classes_dir):
    """Unpacks each g/a/v/a-v.aar (copied by maven-dependency-plugin with useRepositoryLayout)
    into g/a/v/a-v/, and the classes of its classes.jar and libs/*.jar into classes_dir."""
    for dirpath, _, filenames in os.walk(root):
        for f in sorted(filenames):
            if not f.endswith('.aar'):
                continue
            aar = os.path.join(dirpath, f)
            dest = aar[:-4]
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
                for name in z.namelist():
                    if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                        with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                            jar.extractall(classes_dir)


def find_aars(root, m2):
    """AAR dirs made by unpack_aars (g/a/v/a-v/)."""
    aars = []
    for dirpath, dirnames, filenames in os.walk(root):
        if 'AndroidManifest.xml' in filenames:
            dirnames[:] = []
            rel = os.path.relpath(dirpath, root).split(os.sep)
            g, a, v = '.'.join(rel[:-3]), rel[-3], rel[-2]
            man = open(os.path.join(dirpath, 'AndroidManifest.xml'), encoding='utf-8').read()
            pkg = re.search(r'\bpackage\s*=\s*"([^"]+)"', man).group(1)
            deps = set()
            pom = os.path.join(m2, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))
            if os.path.exists(pom):
                for d in ET.parse(pom).getroot().iter(POM_NS + 'dependency'):
                    deps.add('%s:%s' % (d.findtext(POM_NS + 'groupId'), d.findtext(POM_NS + 'artifactId')))
            aars.append({'dir': dirpath, 'ga': '%s:%s' % (g, a), 'name': a, 'pkg': pkg, 'deps': deps})
    # aapt v1: the first -S wins, so a library must come before the libraries it depends on
    by_ga = {x['ga']: x for x in aars}
    order, seen = [], set()

    def visit(x, stack):
        if x['ga'] in seen:
            return
        stack.add(x['ga'])
        for d in sorted(x['deps']):
            if d in by_ga and d not in stack:
                visit(by_ga[d], stack)
        stack.discard(x['ga'])
        seen.add(x['ga'])
        order.append(x)
    for x in sorted(aars, key=lambda x: x['ga']):
        visit(x, set())
    return list(reversed(order))  # dependents first


# ---------------------------------------------------------------- res rewriting
MACRO_DEF = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_.]+)')
ID_TAG = re.compile(r'<id(\s+name="[^"]+")\s*/>')                    # aapt2's <id name=".."/>
ANDROID_ATTR_WITH_FORMAT = re.compile(r'<attr\b([^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]+"[^>]*)/>'
                                      r'|<attr\b([^>]*?\bname="android:[^"]+"[^>]*?)\s+format="[^"]*"([^>]*)/>')
FRACTION_DIMEN = re.compile(r'<dimen(\s+name="[^"]+")\s*>(\s*-?[0-9.]+%p?\s*)</dimen>')


def fix_values(text):
    """aapt2-only values syntax -> aapt v1 syntax."""
    text = ID_TAG.sub(r'<item type="id"\1/>', text)
    # <dimen>30%</dimen>: aapt2 takes a fraction there, aapt v1 only in <item type="dimen">
    text = FRACTION_DIMEN.sub(r'<item type="dimen"\1>\2</item>', text)
    # <attr name="android:x" format=".."/> in a declare-styleable: aapt v1 takes it as a
    # redefinition of the framework attr ("has already been defined"); aapt2 ignores the format
    text = ANDROID_ATTR_WITH_FORMAT.sub(lambda m: '<attr%s%s/>' % ((m.group(1), m.group(2)) if m.group(2) is not None
                                                                    else (m.group(3), m.group(4))), text)
    return text


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if not d.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if f.endswith('.xml'):
                    text = open(os.path.join(res, d, f), encoding='utf-8').read()
                    for m in MACRO_DEF.finditer(text):
                        macros.setdefault(m.group(1), m.group(2).strip())
    return macros


def expand_macros(text, macros, in_attr, depth=0):
    def sub(m):
        if m.group(1) not in macros:
            die('undefined macro @macro/' + m.group(1))
        if depth > 20:
            die('macro loop at @macro/' + m.group(1))
        v = expand_macros(macros[m.group(1)], macros, in_attr, depth + 1)
        return v.replace('"', '&quot;') if in_attr else v
    return MACRO_REF.sub(sub, text)


def extract_inline(doc, res_type, base, counter, out_files):
    """Move each <aapt:attr name="ns:attr"><x/></aapt:attr> into its own document."""
    root = doc.documentElement
    xmlns = {k: v for k, v in root.attributes.items() if k.startswith('xmlns')}

    def walk(el):
        for child in list(el.childNodes):
            if child.nodeType != child.ELEMENT_NODE:
                continue
            if child.namespaceURI == AAPT_NS and child.localName == 'attr':
                qname = child.getAttribute('name')
                inner = [n for n in child.childNodes if n.nodeType == n.ELEMENT_NODE]
                if len(inner) != 1:
                    die('%s: aapt:attr %s must hold one element' % (base, qname))
                name = '%s__%d' % (base, counter[0])
                counter[0] += 1
                sub = minidom.Document()
                node = sub.importNode(inner[0], True)
                sub.appendChild(node)
                for k, v in xmlns.items():
                    if not node.hasAttribute(k):
                        node.setAttribute(k, v)
                extract_inline(sub, res_type, base, counter, out_files)
                out_files.append((name, sub))
                prefix = qname.split(':')[0] if ':' in qname else None
                uri = root.getAttribute('xmlns:' + prefix) if prefix else None
                el.setAttributeNS(uri, qname, '@%s/%s' % (res_type, name))
                el.removeChild(child)
            else:
                walk(child)
    walk(root)


PUBLIC_ID = re.compile(r'<public\s+type="id"\s+name="([^"]+)"')
ID_ITEM = re.compile(r'<item\s+type="id"\s+name="([^"]+)"')
NEW_ID = re.compile(r'@\+id/([A-Za-z0-9_.]+)')


def declare_ids(dst):
    """aapt v1 knows an id only once it has read its @+id/x, so a layout's forward @id/x reference
    fails ('No resource found') and so does <public type="id"> for an id only a layout creates
    ('declared here is not defined'). aapt2 has neither problem. Declare all such ids in values."""
    wanted, declared = set(), set()
    for dirpath, _, files in os.walk(dst):
        for f in files:
            if not f.endswith('.xml'):
                continue
            text = open(os.path.join(dirpath, f), encoding='utf-8').read()
            if os.path.basename(dirpath).startswith('values'):
                wanted.update(PUBLIC_ID.findall(text))
                declared.update(ID_ITEM.findall(text))
            else:
                wanted.update(NEW_ID.findall(text))
    if wanted - declared:
        os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
        with open(os.path.join(dst, 'values', 'aapt_ids.xml'), 'w', encoding='utf-8') as fh:
            fh.write('<resources>\n%s</resources>\n' % ''.join(
                '    <item type="id" name="%s"/>\n' % n for n in sorted(wanted - declared)))


def rewrite_res(src, dst, macros):
    for d in sorted(os.listdir(src)):
        sd = os.path.join(src, d)
        if not os.path.isdir(sd):
            continue
        dd = os.path.join(dst, d)
        os.makedirs(dd, exist_ok=True)
        for f in sorted(os.listdir(sd)):
            sf, df = os.path.join(sd, f), os.path.join(dd, f)
            if not f.endswith('.xml'):
                shutil.copyfile(sf, df)
                continue
            text = open(sf, encoding='utf-8').read()
            if d.startswith('values'):
                text = MACRO_DEF.sub('', text)
                text = expand_macros(text, macros, False)
                text = fix_values(text)
            else:
                text = expand_macros(text, macros, True)
                if AAPT_NS in text:
                    doc = minidom.parseString(text.encode('utf-8'))
                    extracted = []
                    extract_inline(doc, d.split('-')[0], f[:-4], [0], extracted)
                    for name, sub in extracted:
                        with open(os.path.join(dd, name + '.xml'), 'wb') as fh:
                            fh.write(sub.toxml(encoding='utf-8'))
                    text = doc.toxml()
            with open(df, 'w', encoding='utf-8') as fh:
                fh.write(text)


# ---------------------------------------------------------------- framework stand-in
FW_REF = re.compile(r'[@?]android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)')
FW_ATTR = re.compile(r'\bandroid:([A-Za-z0-9_]+)\s*=')
FW_ITEM = re.compile(r'name\s*=\s*"android:([A-Za-z0-9_.]+)"')


def framework_public(apk):
    names = set()
    for line in run(['aapt', 'dump', 'resources', apk]).splitlines():
        m = re.match(r'\s*spec resource 0x[0-9a-f]+ android:([a-z]+/\S+): flags=0x([0-9a-f]+)', line)
        if m and int(m.group(2), 16) & 0x40000000:
            names.add(m.group(1))
    return names


def used_framework_names(paths):
    used = set()
    for p in paths:
        text = open(p, encoding='utf-8').read()
        for m in FW_REF.finditer(text):
            used.add('%s/%s' % (m.group(1) or 'attr', m.group(2)))
        for m in FW_ATTR.finditer(text):
            used.add('attr/' + m.group(1))
        for m in FW_ITEM.finditer(text):
            used.add('attr/' + m.group(1))
    return used


def android_r_ids(javap, android_all, types):
    out = run([javap, '-constants', '-cp', android_all] + ['android.R$' + t for t in sorted(types)])
    ids, cur = {}, None
    for line in out.splitlines():
        m = re.match(r'public final class android\.R\$(\w+)', line)
        if m:
            cur = m.group(1)
        m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
        if m and cur:
            ids['%s/%s' % (cur, m.group(1))] = int(m.group(2))
    return ids


def build_framework_ext(missing, ids, out):
    base = os.path.join(out, 'fw-ext')
    shutil.rmtree(base, ignore_errors=True)
    os.makedirs(os.path.join(base, 'res', 'values'))
    with open(os.path.join(base, 'AndroidManifest.xml'), 'w') as fh:
        fh.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    defs, pubs = [], []
    for n in sorted(missing):
        t, name = n.split('/', 1)
        if t == 'attr':
            defs.append('<attr name="%s" format="%s"/>' % (name, EXT_ATTR_FORMATS.get(name, ANY_FORMAT)))
        elif t == 'color':
            defs.append('<color name="%s">#ff000000</color>' % name)
        elif t == 'dimen':
            defs.append('<dimen name="%s">0dp</dimen>' % name)
        elif t in ('string', 'integer', 'bool', 'id', 'drawable'):
            value = {'string': '', 'integer': '0', 'bool': 'false', 'id': '', 'drawable': '#00000000'}[t]
            defs.append('<item type="%s" name="%s">%s</item>' % (t, name, value))
        elif t == 'style':
            defs.append('<style name="%s"/>' % name)
        else:
            print('aapt_res.py: no stand-in for @android:%s, aapt will report it' % n)
            continue
        pubs.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, name, ids[n]))
    with open(os.path.join(base, 'res', 'values', 'ext.xml'), 'w') as fh:
        fh.write('<resources>\n%s\n%s\n</resources>\n' % ('\n'.join(defs), '\n'.join(pubs)))
    apk = os.path.join(out, 'fw-ext.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(base, 'AndroidManifest.xml'),
         '-S', os.path.join(base, 'res'), '-F', apk])
    return apk


# ---------------------------------------------------------------- R classes
def parse_rtxt(path):
    table = {}
    for line in open(path, encoding='utf-8'):
        parts = line.strip().split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_library_r(pkg, names, table, gen):
    classes, missing = {}, []
    for kind, t, n in names:
        if (t, n) not in table:
            missing.append('%s/%s' % (t, n))
            continue
        classes.setdefault(t, []).append((table[(t, n)][0], n, table[(t, n)][1]))
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as fh:
        fh.write('/* Generated by build/aapt_res.py from the compiled resource table. */\n')
        fh.write('package %s;\n\npublic final class R {\n  private R() {}\n' % pkg)
        for t in sorted(classes):
            fh.write('  public static final class %s {\n    private %s() {}\n' % (t, t))
            for kind, n, v in classes[t]:
                fh.write('    public static final %s %s = %s;\n' % (kind, n, v))
            fh.write('  }\n')
        fh.write('}\n')
    return missing


def hand_r_ids(path):
    """(type, name, id) of each int in a hand-kept R.java (styleable left out)."""
    ids, cls = [], None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'\bclass\s+(\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'\bstatic\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and cls and cls != 'styleable':
            ids.append((cls, m.group(1), int(m.group(2), 0)))
    return ids


STYLE_NAME = re.compile(r'<style\s+name="([^"]+)"')


def pin_hand_r(path, app_res):
    """Writes <public> pins for the ids of the hand-kept R.java into the app's res copy."""
    styles = {}
    for dirpath, _, files in os.walk(app_res):
        if os.path.basename(dirpath).startswith('values'):
            for f in files:
                for n in STYLE_NAME.findall(open(os.path.join(dirpath, f), encoding='utf-8').read()):
                    styles[n.replace('.', '_')] = n
    pins = ['    <public type="%s" name="%s" id="0x%08x"/>' % (t, styles.get(n, n) if t == 'style' else n, v)
            for t, n, v in hand_r_ids(path)]
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    with open(os.path.join(app_res, 'values', 'public_pins.xml'), 'w', encoding='utf-8') as fh:
        fh.write('<resources>\n%s\n</resources>\n' % '\n'.join(pins))


def check_hand_r(path, table):
    text = open(path, encoding='utf-8').read()
    bad, count, cls = [], 0, None
    for line in text.splitlines():
        m = re.search(r'\bclass\s+(\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'\bstatic\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and cls and cls != 'styleable':
            count += 1
            want = int(m.group(2), 0)
            got = table.get((cls, m.group(1)))
            if got is None:
                bad.append('%s/%s = 0x%08x: not in the compiled table' % (cls, m.group(1), want))
            elif int(got[1], 0) != want:
                bad.append('%s/%s: hand R 0x%08x, compiled 0x%08x' % (cls, m.group(1), want, int(got[1], 0)))
    if bad:
        die('hand-kept R %s does not match the compiled table:\n  %s' % (path, '\n  '.join(bad)))
    print('aapt_res.py: %d ids of %s match the compiled table' % (count, path))


# ---------------------------------------------------------------- main
def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--aars', required=True, help='main AARs, copied with useRepositoryLayout')
    ap.add_argument('--classes', required=True, help='where the main AARs\' classes go')
    ap.add_argument('--test-aars', help='test-only AARs, copied with useRepositoryLayout')
    ap.add_argument('--test-classes', help='where the test AARs\' classes go')
    ap.add_argument('--m2', required=True, help='local Maven repository (for the AARs\' POMs)')
    ap.add_argument('--res', required=True, help="the app's res dir")
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
    ap.add_argument('--android-all', required=True)
    ap.add_argument('--javap', default='javap')
    ap.add_argument('--min-sdk', default='24')
    ap.add_argument('--target-sdk', default='35')
    ap.add_argument('--out', required=True)
    ap.add_argument('--r-out', required=True, help='where the AARs\' R.java go')
    ap.add_argument('--check-r', help='hand-kept R.java to compare with the compiled table')
    a = ap.parse_args()

    shutil.rmtree(a.out, ignore_errors=True)
    shutil.rmtree(a.r_out, ignore_errors=True)
    os.makedirs(a.out)
    unpack_aars(a.aars, a.classes)
    if a.test_aars and os.path.isdir(a.test_aars):
        unpack_aars(a.test_aars, a.test_classes)
    aars = find_aars(a.aars, a.m2)

    # 1. rewrite res (app first: aapt v1 gives the first -S priority)
    sources = [('app', a.res)] + [(x['name'], os.path.join(x['dir'], 'res')) for x in aars]
    sources = [(n, r) for n, r in sources if os.path.isdir(r) and any(os.scandir(r))]
    macros = collect_macros([r for n, r in sources])
    res_dirs = []
    for i, (name, src) in enumerate(sources):
        dst = os.path.join(a.out, 'res', '%02d-%s' % (i, name))
        rewrite_res(src, dst, macros)
        if name == 'app' and a.check_r:
            pin_hand_r(a.check_r, dst)
        declare_ids(dst)
        res_dirs.append(dst)

    manifest = os.path.join(a.out, 'AndroidManifest.xml')
    text = open(a.manifest, encoding='utf-8').read()
    if '<uses-sdk' not in text:
        text = re.sub(r'(<manifest\b[^>]*>)', r'\1\n    <uses-sdk android:minSdkVersion="%s" android:targetSdkVersion="%s"/>'
                      % (a.min_sdk, a.target_sdk), text, count=1)
    with open(manifest, 'w', encoding='utf-8') as fh:
        fh.write(text)

    # 2. framework names newer than framework-res.apk
    xml_files = [manifest] + [os.path.join(dp, f) for r in res_dirs for dp, _, fs in os.walk(r)
                              for f in fs if f.endswith('.xml')]
    missing = used_framework_names(xml_files) - framework_public(a.framework)
    includes = ['-I', a.framework]
    if missing:
        ids = android_r_ids(a.javap, a.android_all, {n.split('/')[0] for n in missing})
        unknown = sorted(n for n in missing if n not in ids)
        if unknown:
            print('aapt_res.py: not in android-all either (aapt will report any real use): ' + ', '.join(unknown))
        known = {n for n in missing if n in ids}
        if known:
            includes += ['-I', build_framework_ext(known, ids, a.out)]
            print('aapt_res.py: %d framework names newer than framework-res.apk linked to their real ids' % len(known))

    # 3. aapt
    rjava = os.path.join(a.out, 'rjava')
    os.makedirs(rjava)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest, '--min-sdk-version', a.min_sdk, '--target-sdk-version', a.target_sdk]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += includes + ['-F', os.path.join(a.out, 'resources.ap_'), '-J', rjava,
                       '--output-text-symbols', a.out]
    out = run(cmd)
    if out:
        print(out)
    table = parse_rtxt(os.path.join(a.out, 'R.txt'))

    # 4. library R classes
    total_missing = []
    done = set()
    for x in aars:
        rtxt = os.path.join(x['dir'], 'R.txt')
        if x['pkg'] in done or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(x['pkg'])
        names = [tuple(l.split(' ', 3)[:3]) for l in open(rtxt, encoding='utf-8') if l.strip()]
        total_missing += ['%s: %s' % (x['pkg'], m) for m in write_library_r(x['pkg'], names, table, a.r_out)]
    if total_missing:
        # e.g. material's and constraintlayout's R.txt (made against older appcompat) still name
        # abc_* resources that appcompat 1.7.0 no longer has; they are left out of the R classes
        with open(os.path.join(a.out, 'stale-symbols.txt'), 'w') as fh:
            fh.write('\n'.join(total_missing) + '\n')
        print('aapt_res.py: %d names in AAR R.txt files are not in the compiled table (left out; list in %s)'
              % (len(total_missing), os.path.join(a.out, 'stale-symbols.txt')))
    print('aapt_res.py: %d resource dirs, %d symbols, R classes for %d library packages'
          % (len(res_dirs), len(table), len(done)))

    # 5. hand-kept R
    if a.check_r:
        check_hand_r(a.check_r, table)


if __name__ == '__main__':
    main()
