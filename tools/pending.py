#!/usr/bin/env python3
"""The build's pending list: the source files that do not compile yet (design.md section 2).

  python3 tools/pending.py            compile everything with javac, drop each file with an error, repeat until the
                                      rest compiles; write the dropped files into pom.xml's "pending" profile
  python3 tools/pending.py --check    the same, but only print the pending files with their first error
  python3 tools/pending.py --errors [TEXT]   one compile of everything; print the errors (of paths containing TEXT)
  python3 tools/pending.py --test CLASS...   compile what compiles and the named test classes (src/test/java) in a
                                      temporary folder and run them with JUnit; prints the classpath it used
Works in a temporary folder, so several of these may run at once; mvn must have resolved the dependencies.
"""
import glob
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ROOTS = ["001_de/src/main/java", "002_de/src/main/java", "003_shared/src/main/java", "stubs/java"]
# second copies of duplicated classes, as in pom.xml's merge-sources
SKIP = {"001_de/src/main/java/de/bravania/shared/config/Configuration.java",
        "001_de/src/main/java/de/bravania/shared/db/DatabaseConfig.java",
        "001_de/src/main/java/de/bravania/shared/db/impl/DefaultSequencer.java",
        "002_de/src/main/java/de/bravania/client/ui/UIUtils.java",
        "002_de/src/main/java/de/renvofen/commons/JSONUtils.java"}
ERROR = re.compile(r"^(/[^:]+\.java):\d+: error: (.*)$")


def sources():
    for r in ROOTS:
        for base, _, names in os.walk(os.path.join(ROOT, r)):
            for n in names:
                p = os.path.join(base, n)
                if n.endswith(".java") and os.path.relpath(p, ROOT) not in SKIP:
                    yield p


def classpath(out):
    cp = os.path.join(ROOT, "target", "cp.txt")
    if not os.path.exists(cp):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=target/cp.txt"],
                       cwd=ROOT, check=True)
    protos = glob.glob(os.path.join(ROOT, "proto", "*.proto"))
    gen = os.path.join(out, "gen")
    os.makedirs(gen)
    if protos:
        protoc = sorted(glob.glob(os.path.expanduser("~/.m2/repository/com/google/protobuf/protoc/*/protoc-*.exe")))
        if not protoc:
            subprocess.run(["mvn", "-q", "-B", "generate-sources"], cwd=ROOT, check=True)
            protoc = sorted(glob.glob(os.path.expanduser("~/.m2/repository/com/google/protobuf/protoc/*/protoc-*.exe")))
        os.chmod(protoc[-1], 0o755)
        subprocess.run([protoc[-1], "-I" + os.path.join(ROOT, "proto"), "--java_out=" + gen] + protos, check=True)
    return open(cp).read().strip(), {os.path.join(b, n) for b, _, ns in os.walk(gen) for n in ns}


def javac(files, cp, out):
    args = os.path.join(out, "files.txt")
    with open(args, "w") as f:
        f.write("\n".join(sorted(files)))
    return subprocess.run(["javac", "-nowarn", "-proc:none", "-encoding", "UTF-8", "--release", "17", "--should-stop=ifError=FLOW", "-Xmaxerrs",
                           "100000", "-d", os.path.join(out, "classes"), "-cp", cp, "@" + args],
                          capture_output=True, text=True)


def main():
    out = tempfile.mkdtemp()
    cp, generated = classpath(out)
    files = set(sources())
    if "--errors" in sys.argv:
        text = sys.argv[-1] if sys.argv[-1] != "--errors" else ""
        r = javac(files | generated, cp, out)
        lines = r.stderr.splitlines()
        keep = False
        for line in lines:
            if ERROR.match(line) or re.match(r"^/.*\.java:\d+: ", line):
                keep = text in line
            if keep:
                print(line.replace(ROOT + "/", ""))
        print(len([l for l in lines if ERROR.match(l) and text in l]), "errors")
        return
    pending, first = set(), {}
    while True:
        r = javac(files | generated, cp, out)
        bad = set()
        for line in r.stderr.splitlines():
            m = ERROR.match(line)
            if m and m.group(1) in files:
                bad.add(m.group(1))
                first.setdefault(m.group(1), m.group(2))
        if r.returncode == 0 or not bad:
            if r.returncode != 0:
                sys.exit(r.stderr)
            break
        files -= bad
        pending |= bad
    names = sorted(pending)
    if "--test" in sys.argv:
        tests = sys.argv[sys.argv.index("--test") + 1:]
        test_dir = os.path.join(ROOT, "src", "test", "java")
        run_cp = ":".join([os.path.join(out, "classes"), os.path.join(out, "test-classes"),
                           os.path.join(ROOT, "001_de", "src", "main", "resources"),
                           os.path.join(ROOT, "src", "test", "resources"), cp])
        tfiles = [os.path.join(test_dir, t.replace(".", "/") + ".java") for t in tests]
        subprocess.run(["javac", "-nowarn", "-proc:none", "-encoding", "UTF-8", "--release", "17", "-d",
                        os.path.join(out, "test-classes"), "-cp", run_cp] + tfiles, check=True)
        print("classpath:", run_cp, flush=True)
        sys.exit(subprocess.run(["java", "-cp", run_cp, "org.junit.runner.JUnitCore"] + tests, cwd=ROOT).returncode)
    if "--check" in sys.argv:
        for n in names:
            print(os.path.relpath(n, ROOT), "--", first[n])
        print(len(names), "pending,", len(files), "compiling")
        return
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    start = pom.index("<!-- PENDING-BEGIN -->")
    end = pom.index("<!-- PENDING-END -->")
    indent = "\n" + " " * 16
    rel = sorted(os.path.relpath(n, os.path.join(ROOT, next(r for r in ROOTS if n.startswith(os.path.join(ROOT, r)))))
                 for n in names)
    body = "".join(indent + "<exclude>" + n + "</exclude>" for n in rel)
    pom = pom[:start] + "<!-- PENDING-BEGIN -->" + body + indent + pom[end:]
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(len(names), "pending,", len(files), "compiling")


if __name__ == "__main__":
    main()
