#!/bin/sh
# Stand-in for OWASP Dependency-Check's command line, whose vulnerability data (the NVD) is out of
# reach here: it takes the vulnerabilities of each scanned file from the list beside it,
# dependency-check-vulnerabilities.tsv (file-name prefix, CVE, severity, description), by the
# file's name. Reads --project, --scan and --out and ignores other arguments (e.g. --format JSON);
# expands the --scan pattern itself (a directory gives every file below it) and writes
# <out>/dependency-check-report.json in Dependency-Check's JSON report layout.
project= scan= out=.
while [ $# -gt 0 ]; do
    case $1 in
        --project) project=$2; shift ;;
        --scan) scan=$2; shift ;;
        --out) out=$2; shift ;;
    esac
    shift
done
mkdir -p "$out" || exit 1

IFS=
for pattern in $scan; do find "$pattern" -type f; done | while read -r file; do
    printf '%s\t%s\n' "$file" "$(sha1sum < "$file" | cut -d' ' -f1)"
done | awk -F '\t' -v project="$project" -v date="$(date -u +%Y-%m-%dT%H:%M:%SZ)" \
    -v list="${0%/*}/dependency-check-vulnerabilities.tsv" '
function esc(s) { gsub(/\\/, "&&", s); gsub(/"/, "\\\\&", s); return s }
BEGIN {
    while ((getline row < list) > 0) {
        split(row, c, "\t"); n++; prefix[n] = c[1]; cve[n] = c[2]; severity[n] = c[3]; description[n] = c[4]
    }
    printf "{\"reportSchema\": \"1.1\",\n\"projectInfo\": {\"name\": \"%s\", \"reportDate\": \"%s\"},\n\"dependencies\": [", esc(project), date
}
{
    name = $1; sub(/.*\//, "", name)
    printf "%s\n  {\"fileName\": \"%s\", \"filePath\": \"%s\", \"sha1\": \"%s\"", (NR > 1 ? "," : ""), esc(name), esc($1), $2
    found = ""
    for (i = 1; i <= n; i++) if (index(name, prefix[i]) == 1)
        found = found (found == "" ? "" : ",\n    ") sprintf("{\"source\": \"NVD\", \"name\": \"%s\", \"severity\": \"%s\", \"description\": \"%s\"}", cve[i], severity[i], esc(description[i]))
    if (found != "") printf ",\n   \"vulnerabilities\": [%s]", found
    printf "}"
}
END { print "\n]}" }' > "$out/dependency-check-report.json"
