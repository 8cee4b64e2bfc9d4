# Stand-in for ANAF's VAT-payer web service (PlatitorTvaRest v9), for local runs and tests.
# Start: python3 stubs/anaf_stub.py PORT ; listens on 127.0.0.1 and answers POST on PATH.
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/api/PlatitorTvaRest/v9/tva"

# Small register of companies keyed by CUI; cui and data come from each request entry.
REGISTER = {
    14399840: {
        "date_generale": {"denumire": "EXEMPLU COMERT SRL", "adresa": "MUN. CLUJ-NAPOCA, STR. LUNGA NR.1",
                          "nrRegCom": "J12/100/2001", "telefon": None},
        "inregistrare_scop_Tva": {"scpTVA": True, "perioade_TVA": [
            {"data_inceput_ScpTVA": "2001-05-01", "data_sfarsit_ScpTVA": ""}]},
    },
    1590082: {
        "date_generale": {"denumire": "TEST SERVICII SA", "adresa": "MUN. BUCURESTI, SECTOR 1, BD. MARE NR.2",
                          "nrRegCom": "J40/200/1991", "telefon": "0211234567"},
        "inregistrare_scop_Tva": {"scpTVA": False, "perioade_TVA": []},
    },
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            self.send_error(404)
            return
        entries = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        found, not_found = [], []
        for entry in entries:
            company = REGISTER.get(entry["cui"])
            if company is None:
                not_found.append(entry["cui"])
                continue
            date_generale = {"cui": entry["cui"], "data": entry["data"], **company["date_generale"]}
            found.append({**company, "date_generale": date_generale})
        body = json.dumps({"cod": 200, "message": "SUCCESS", "found": found, "notFound": not_found}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
