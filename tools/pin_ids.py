#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines to its id in R.java."""
import os, re, glob

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
ids = {}
kind = None
for line in open(os.path.join(ROOT, 'src/main/java/com/oppo/gallery3d/R.java')):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = int(m.group(2), 0)

VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'dimen': 'dimen', 'color': 'color', 'bool': 'bool', 'integer': 'integer', 'style': 'style',
              'attr': 'attr', 'plurals': 'plurals', 'drawable': 'drawable'}
defined = set()
for f in glob.glob(os.path.join(RES, 'values*/*.xml')):
    if f.endswith('public.xml'):
        continue
    text = open(f, encoding='utf-8').read()
    for tag, name in re.findall(r'<([\w-]+)\s+name="([\w.]+)"', text):
        if tag in VALUE_TAGS:
            defined.add((VALUE_TAGS[tag], name.replace('.', '_')))
    for typ, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
        defined.add((typ, name))
    for typ, name in re.findall(r'<item\s+name="(\w+)"\s+type="(\w+)"', text):
        defined.add((name, typ)[::-1])
for d in os.listdir(RES):
    typ = d.split('-')[0]
    if typ != 'values':
        for f in os.listdir(os.path.join(RES, d)):
            defined.add((typ, f.split('.')[0]))

# Tag icons are looked up by name at run time, and R.java has no field for most of them: they get
# ids after the last one R.java gives their type, so that no R.java id points at them.
BY_NAME = re.compile(r'drawable/tag_\w+$')
for typ, name in sorted(defined):
    if (typ, name) not in ids and BY_NAME.match(typ + '/' + name):
        ids[(typ, name)] = max(v for (t, n), v in ids.items() if t == typ) + 1

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for typ, name in sorted(defined):
    if (typ, name) not in ids:
        raise SystemExit('not in R.java: %s/%s' % (typ, name))
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, ids[(typ, name)]))
out.append('</resources>')
open(os.path.join(RES, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
