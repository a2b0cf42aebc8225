#!/usr/bin/env python3
"""Makes a library's res/ folder readable by Debian's aapt2 (called by android-prep.sh):
- <macro> resources are newer than this aapt2: each <macro name="m">v</macro> is dropped and every
  @macro/m reference is replaced by v (what a newer aapt2 does at compile time);
- this aapt2 misreads the framework drawables of android-all 14 and crashes on any @android:drawable/
  reference (only androidx.media's notification cancel button has one): it becomes a transparent colour."""
import os, re, sys
res = sys.argv[1]
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
values, files = {}, []
for d, _, names in os.walk(res):
    for n in names:
        if n.endswith('.xml'):
            files.append(os.path.join(d, n))
texts = {f: open(f, encoding='utf-8').read() for f in files}
for t in texts.values():
    values.update(macro.findall(t))
for f, t in texts.items():
    u = macro.sub('', t).replace('@android:drawable/ic_menu_close_clear_cancel', '@android:color/transparent')
    for _ in range(5):
        u = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: values[m.group(1)], u)
    if u != t:
        open(f, 'w', encoding='utf-8').write(u)
