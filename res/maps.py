#!/usr/bin/env python3
"""Writes src/main/resources/resmapN.bin from res/maps.txt in the layout LevelManager.loadResourceMap reads.

maps.txt: "map N" starts a map; then
  help TEXT | images IDS | view 12 BYTES | tiles FRAME,FLAGS ... | objects GROUPS | units GROUPS
  slot K (0 = the map's own texts and script) followed by "text TEXT" (\\n for a new line) and
  "cmd KIND OP field=value ... [filter=F] [ony]" lines (fields per opcode below)
  legend C tile=T object=O unit=U slot=S   and   grid, then one line a row of legend characters.
"""
import os, re, struct, sys

FIELDS = {  # opcode: {field: (shift, bits)}
    0: dict(text=(14, 6), style=(10, 4), turn=(0, 4)),
    1: dict(map=(14, 6), x=(8, 6), y=(2, 6), facing=(0, 2)),
    2: dict(unit=(14, 6), action=(12, 2), x=(6, 6), y=(0, 6)),
    3: dict(map=(12, 8), slot=(4, 8), value=(0, 4)),
    4: dict(sub=(17, 3), p2=(12, 5), p3=(6, 6), p4=(0, 6)),
    5: dict(tag=(15, 5), idx=(8, 7), step=(3, 5), turn=(0, 3)),
    6: dict(id=(12, 8), qty=(4, 8), type=(0, 4)),
    7: dict(mode=(14, 2), index=(9, 5), flags=(7, 2), delay=(0, 7)),
    8: dict(map=(10, 10), value=(5, 5), slot=(0, 5)),
    9: dict(sub=(17, 3), unit=(12, 5), a=(6, 6), b=(0, 6)),
    10: dict(sub=(16, 4), unit=(11, 5), idx=(3, 8), color=(0, 3)),
    13: dict(mode=(18, 2), unit=(12, 6), a=(6, 6), b=(0, 6)),
    14: dict(page=(14, 6), state=(12, 2), mode=(10, 2), index=(0, 10)),
}


def command(words):
    kind, op = int(words[0]), int(words[1])
    value = kind << 28 | op << 20
    for w in words[2:]:
        if w == 'ony':
            value |= 1 << 27
            continue
        name, v = w.split('=')
        v = int(v)
        if name == 'filter':
            value |= v << 24
            continue
        if op == 6 and name == 'qty':
            v += 100
        shift, bits = FIELDS[op][name]
        assert 0 <= v < 1 << bits, (words, name)
        value |= v << shift
    return value - (1 << 32) if value >= 1 << 31 else value


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def strings(a):
    return struct.pack('>h', len(a)) + b''.join(utf(s) for s in a)


def ints(a, counted=True):
    return (struct.pack('>h', len(a)) if counted else b'') + b''.join(struct.pack('>i', v) for v in a)


def write(m, out):
    b = utf(m['help']) + struct.pack('>h', len(m['images'])) + b''.join(struct.pack('>h', v) for v in m['images'])
    slots = m['slots']
    b += strings(slots[0][0]) + ints(slots[0][1])
    b += bytes(v & 0xff for v in m['view'])
    b += ints(m['masks'], False)
    b += struct.pack('>h', len(m['tiles'])) + b''.join(struct.pack('>hh', f, c) for f, c in m['tiles'])
    for g in (m['objects'], m['units']):
        b += struct.pack('>h', len(g)) + bytes(g)
    count = max(slots) if slots else 0
    b += struct.pack('>h', count)
    for k in range(1, count + 1):
        t, s = slots.get(k, ([], []))
        b += strings(t) + ints(s)
    rows = m['grid']
    b += struct.pack('>bb', len(rows[0]), len(rows))
    for row in rows:
        for c in row:
            tile, obj, unit, slot = m['legend'][c]
            b += struct.pack('>i', tile | obj << 8 | unit << 16 | slot << 24)
    with open(out, 'wb') as f:
        f.write(b)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    dest = os.path.join(here, '..', 'src', 'main', 'resources')
    m = None
    lines = open(os.path.join(here, 'maps.txt'), encoding='utf-8').read().split('\n')
    maps = []
    for raw in lines:
        line = raw.strip()
        if m is not None and m['in_grid']:
            if line:
                m['grid'].append(line)
                continue
            m['in_grid'] = False
        if not line or line.startswith('#'):
            continue
        w = line.split()
        if w[0] == 'map':
            m = dict(n=int(w[1]), help='', images=[], view=[0, 0, 8, 16, 24, 0, 24, 0, 24, 0, 24, 24],
                     masks=[255, 255, 255, 255, 0], tiles=[], objects=[], units=[], slots={0: ([], [])},
                     legend={}, grid=[], in_grid=False, cur=0)
            maps.append(m)
        elif w[0] == 'help':
            m['help'] = line[5:].replace('\\n', '\n')
        elif w[0] == 'images':
            m['images'] = [int(v) for v in w[1:]]
        elif w[0] == 'view':
            m['view'] = [int(v) for v in w[1:]]
        elif w[0] == 'tiles':
            m['tiles'] = [tuple(int(x) for x in t.split(',')) for t in w[1:]]
        elif w[0] in ('objects', 'units'):
            m[w[0]] = [int(v) for v in w[1:]]
        elif w[0] == 'slot':
            m['cur'] = int(w[1])
            m['slots'].setdefault(m['cur'], ([], []))
        elif w[0] == 'text':
            m['slots'][m['cur']][0].append(line[5:].replace('\\n', '\n'))
        elif w[0] == 'cmd':
            m['slots'][m['cur']][1].append(command(w[1:]))
        elif w[0] == 'legend':
            d = dict(tile=0, object=0, unit=0, slot=0)
            for kv in w[2:]:
                k, v = kv.split('=')
                d[k] = int(v)
            m['legend'][w[1]] = (d['tile'], d['object'], d['unit'], d['slot'])
        elif w[0] == 'grid':
            m['in_grid'] = True
        else:
            sys.exit('unknown line: ' + line)
    for m in maps:
        write(m, os.path.join(dest, 'resmap%d.bin' % m['n']))
        print('resmap%d.bin' % m['n'])


if __name__ == '__main__':
    main()
