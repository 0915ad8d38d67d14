#!/usr/bin/env python3
"""Android resource step of the Maven build (no Android Gradle plugin here).

1. Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes
   (androidx.test ones to target/test-classes), their res folders are copied and rewritten so that
   Debian's aapt (Android 10) accepts them.
2. Links src/main/res with those folders against framework-res.apk into target/app.ap_, with the
   committed R.java's ids pinned through a generated public.xml, and fails on any id that differs.
3. Writes each library's R class from its R.txt with the linked ids, and the properties Robolectric
   reads to find the manifest and the resource apk.

Usage: android_build.py <project dir> <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalraren.warrantydoc"

project, target = sys.argv[1], sys.argv[2]
aar_dir = os.path.join(target, "aars")
work = os.path.join(target, "android")
main_res = os.path.join(project, "src/main/res")
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
r_java = os.path.join(project, "src/main/java", *APP_PACKAGE.split("."), "R.java")


def unpack_classes(jar_bytes_path, dest):
    with zipfile.ZipFile(jar_bytes_path) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir():
                continue
            if name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            z.extract(info, dest)


def qualifier_dropped(folder):
    """Folders for API 30 and up, and languages other than Chinese, are left out."""
    parts = folder.split("-")[1:]
    for p in parts:
        m = re.fullmatch(r"v(\d+)", p)
        if m and int(m.group(1)) >= 30:
            return True
        if (re.fullmatch(r"[a-z]{2,3}", p) and p != "zh") or (p.startswith("b+") and not p.startswith("b+zh")):
            return True
    return False


STYLEABLE = re.compile(r"(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)", re.S)
ATTR_IN_STYLEABLE = re.compile(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", re.S)


def fix_styleable(m):
    seen = set()
    out = []

    def one(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        text = a.group(0)
        if name == "android:lStar":
            return '<attr name="android_lStar" format="float"/>'
        if name.startswith("android:"):
            text = re.sub(r'\s+format="[^"]*"', "", text)
        return text

    body = ATTR_IN_STYLEABLE.sub(one, m.group(2))
    return m.group(1) + body + m.group(3)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<item\s+name="android:lStar"\s*>[^<]*</item>', "", text)
    text = STYLEABLE.sub(fix_styleable, text)
    return text


def replace_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def prepare_library_res(src, dest):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                with open(os.path.join(src, folder, f), encoding="utf-8") as fh:
                    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', fh.read(), re.S):
                        macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        if qualifier_dropped(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            if folder.startswith("values"):
                text = rewrite_values(text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = replace_macros(text, macros)
            with open(d, "w", encoding="utf-8") as fh:
                fh.write(text)


def read_committed_r():
    """(type, name) -> id of every field of the committed R.java."""
    ids, kind = {}, None
    with open(r_java, encoding="utf-8") as fh:
        for line in fh:
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+);", line)
            if m:
                ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "array": "array", "integer-array": "array",
              "bool": "bool", "integer": "integer", "plurals": "plurals"}


def app_defined(res):
    """(type, name) of each resource src/main/res defines."""
    found = set()
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if kind == "values":
                with open(path, encoding="utf-8") as fh:
                    text = fh.read()
                for m in re.finditer(r"<([\w-]+)\s+[^>]*?name=\"([^\"]+)\"", text):
                    tag, name = m.group(1), m.group(2)
                    if tag == "item":
                        t = re.search(r'type="(\w+)"', m.group(0))
                        if t:
                            found.add((t.group(1), name))
                    elif tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name.replace(".", "_")))
            else:
                found.add((kind, f.split(".")[0]))
    return found


def main():
    if os.path.isdir(work):
        shutil.rmtree(work)
    os.makedirs(work)
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    libs = []  # (package, R.txt path, res dir)
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith(".aar"):
            continue
        unpacked = os.path.join(work, "aar", aar[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            z.extractall(unpacked)
        dest = test_classes if aar.startswith("androidx.test.") else classes
        jars = [os.path.join(unpacked, "classes.jar")]
        libdir = os.path.join(unpacked, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                unpack_classes(jar, dest)
        if aar.startswith("androidx.test."):
            continue
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        res = None
        if os.path.isdir(os.path.join(unpacked, "res")) and os.listdir(os.path.join(unpacked, "res")):
            res = os.path.join(work, "res", aar[:-4])
            prepare_library_res(os.path.join(unpacked, "res"), res)
        rtxt = os.path.join(unpacked, "R.txt")
        libs.append((package, rtxt if os.path.exists(rtxt) else None, res))

    # The app's res, plus the public ids of R.java for what it defines. Every id of R.java is declared
    # in a values file: aapt refuses a public id first seen as @+id in a layout.
    committed = read_committed_r()
    app_res = os.path.join(work, "app-res")
    shutil.copytree(main_res, app_res)
    defined = app_defined(main_res)
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    with open(os.path.join(app_res, "values", "zz_committed_ids.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n")
        for (kind, name) in sorted(committed):
            if kind == "id":
                fh.write(f'<item type="id" name="{name}"/>\n')
        fh.write("</resources>\n")
    defined |= {k for k in committed if k[0] == "id"}
    styles = {}
    for folder in os.listdir(main_res):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(main_res, folder)):
                with open(os.path.join(main_res, folder, f), encoding="utf-8") as fh:
                    for m in re.finditer(r'<style\s+name="([^"]+)"', fh.read()):
                        styles[m.group(1).replace(".", "_")] = m.group(1)
    with open(os.path.join(app_res, "values", "zz_public.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n")
        for (kind, name), value in sorted(committed.items()):
            if (kind, name) in defined:
                shown = styles.get(name, name) if kind == "style" else name
                fh.write(f'<public type="{kind}" name="{shown}" id="0x{value:08x}"/>\n')
        fh.write("</resources>\n")

    apk = os.path.join(target, "app.ap_")
    gen = os.path.join(work, "aapt-gen")
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-F", apk, "-J", gen, "--output-text-symbols", gen,
           "-S", app_res]
    # The first folder wins a clash: material before appcompat and the rest.
    for _, _, res in sorted(libs, key=lambda lib: lib[0] != "com.google.android.material"):
        if res:
            cmd += ["-S", res]
    if os.path.isdir(os.path.join(project, "src/main/assets")):
        cmd += ["-A", os.path.join(project, "src/main/assets")]
    subprocess.run(cmd, check=True)

    # aapt's ids, and the check against the committed R.java.
    linked = {}
    styleables = {}
    with open(os.path.join(gen, "R.txt"), encoding="utf-8") as fh:
        for line in fh:
            parts = line.strip().split(" ", 3)
            if parts[0] == "int[]":
                styleables[parts[2]] = line.strip()
            elif parts[1] == "styleable":
                styleables[parts[2]] = line.strip()
            else:
                linked[(parts[1], parts[2])] = int(parts[3], 16)
    wrong = [f"{k[0]}/{k[1]}: aapt 0x{linked.get(k, 0):08x}, R.java 0x{v:08x}"
             for k, v in committed.items() if k in defined and linked.get(k) != v]
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))

    # Library R classes: each library's names, with the linked ids.
    out_dir = os.path.join(target, "generated-sources", "r")
    if os.path.isdir(out_dir):
        shutil.rmtree(out_dir)
    done = set()
    for package, rtxt, _ in libs:
        if not rtxt or package in done or package == APP_PACKAGE:
            continue
        done.add(package)
        by_kind = {}
        with open(rtxt, encoding="utf-8") as fh:
            for line in fh:
                parts = line.strip().split(" ", 3)
                if len(parts) < 3:
                    continue
                kind, name = parts[1], parts[2]
                if kind == "styleable":
                    decl = styleables.get(name)
                    if decl is None:
                        continue
                    p = decl.split(" ", 3)
                    if p[0] == "int[]":
                        field = f"public static int[] {name} = new int[] {p[3]};"
                    else:
                        field = f"public static int {name} = {p[3]};"
                else:
                    value = linked.get((kind, name), 0)
                    field = f"public static int {name} = 0x{value:08x};"
                by_kind.setdefault(kind, []).append(field)
        path = os.path.join(out_dir, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as fh:
            fh.write(f"package {package};\n\npublic final class R {{\n")
            for kind, fields in by_kind.items():
                fh.write(f"  public static final class {kind} {{\n")
                for field in fields:
                    fh.write(f"    {field}\n")
                fh.write("  }\n")
            fh.write("}\n")

    # Where Robolectric finds the app without the Android Gradle plugin.
    cfg = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    assets = os.path.join(work, "assets")
    os.makedirs(assets, exist_ok=True)
    with open(cfg, "w", encoding="utf-8") as fh:
        fh.write(f"android_merged_manifest={manifest}\n")
        fh.write(f"android_merged_resources={app_res}\n")
        fh.write(f"android_merged_assets={assets}\n")
        fh.write(f"android_resource_apk={apk}\n")
        fh.write(f"android_custom_package={APP_PACKAGE}\n")


main()
