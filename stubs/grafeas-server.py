#!/usr/bin/env python3
"""Stand-in for a Grafeas v1alpha1 metadata server, for trying the scanner here.

Listens on 127.0.0.1 at the port given as its argument and keeps occurrences in memory.
POST /v1alpha1/projects/{project}/occurrences keeps the occurrence under its "name" and answers
200 with it; 400 when the body is not a JSON object, 409 for a name it already holds. Each kept
occurrence is printed as one line: the project, then the JSON.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OCCURRENCES_PATH = re.compile(r"^/v1alpha1/projects/([^/]+)/occurrences$")
occurrences = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        match = OCCURRENCES_PATH.match(self.path)
        if not match:
            return self.answer(404, {"error": "no such path: " + self.path})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            occurrence = json.loads(body)
        except ValueError:
            occurrence = None
        if not isinstance(occurrence, dict):
            return self.answer(400, {"error": "the body is not a JSON object"})
        name = occurrence.get("name")
        if name in occurrences:
            return self.answer(409, {"error": "occurrence already exists: %s" % name})
        occurrences[name] = occurrence
        print(match.group(1), json.dumps(occurrence, sort_keys=True), flush=True)
        self.answer(200, occurrence)

    def answer(self, status, content):
        data = json.dumps(content).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
