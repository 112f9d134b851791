#!/usr/bin/env python3
"""Stand-in for the desktop exporter (OlMail Exporter), which can't be had here.

Turns a folder tree of .eml files into the mail store that the app reads: MailData.db, made from
src/main/resources/schema.sql, and Attachments.<FolderID>.zip beside it. Each top folder of the
tree is a root and each folder below it a mail folder; each .eml file is a mail.

    python3 stubs/exporter.py MAILDIR OUTDIR
"""
import email
import email.policy
import html
import os
import re
import sqlite3
import sys
import zipfile
from email.utils import getaddresses, parseaddr, parsedate_to_datetime

SCHEMA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "schema.sql")
VERSION = 120
RECIPIENT_TYPES = (("To", 1), ("Cc", 2), ("Bcc", 3))


def importance(msg):
    value = (msg.get("Importance") or "").strip().lower()
    if value in ("high", "low"):
        return 2 if value == "high" else 0
    priority = (msg.get("X-Priority") or "").strip()[:1]
    if priority in ("1", "2"):
        return 2
    if priority in ("4", "5"):
        return 0
    return 1


def bodies(msg):
    """The HTML body and the plain text body; each is made from the other when missing."""
    html_part = msg.get_body(preferencelist=("html",))
    text_part = msg.get_body(preferencelist=("plain",))
    body_html = html_part.get_content() if html_part else None
    body_text = text_part.get_content() if text_part else None
    if body_text is None:
        body_text = html.unescape(re.sub(r"<[^>]+>", "", re.sub(r"(?i)<br\s*/?>|</p>", "\n", body_html or "")))
    if body_html is None:
        body_html = "<pre>" + html.escape(body_text) + "</pre>"
    return body_html, body_text


def add_mail(db, zips, folder_id, path, out_dir):
    with open(path, "rb") as f:
        msg = email.message_from_binary_file(f, policy=email.policy.default)
    name, address = parseaddr(str(msg.get("From", "")))
    sent = parsedate_to_datetime(msg["Date"]).astimezone().strftime("%Y-%m-%d %H:%M:%S")
    body_html, body_text = bodies(msg)
    mail_id = db.execute(
        "INSERT INTO Mails (FolderID, Name, Email, Subject, SentDate, Body, BodyText, Importance) "
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        (folder_id, name, address, msg.get("Subject"), sent, body_html, body_text, importance(msg)),
    ).lastrowid
    for header, kind in RECIPIENT_TYPES:
        for r_name, r_address in getaddresses([str(v) for v in msg.get_all(header, [])]):
            db.execute("INSERT INTO Recipients (MailID, Name, Email, Type) VALUES (?, ?, ?, ?)",
                       (mail_id, r_name, r_address, kind))
    reply_to = getaddresses([str(v) for v in msg.get_all("Reply-To", [])]) or [(name, address)]
    for _, r_address in reply_to:
        db.execute("INSERT INTO ReplyRecipients (MailID, Email) VALUES (?, ?)", (mail_id, r_address))
    for part in msg.iter_attachments():
        display = part.get_filename() or "attachment"
        filename = os.path.basename(display.replace("\\", "/")) or "attachment"
        entry = "%d/%s" % (mail_id, filename)
        if folder_id not in zips:
            zips[folder_id] = zipfile.ZipFile(os.path.join(out_dir, "Attachments.%d.zip" % folder_id), "w")
        zips[folder_id].writestr(entry, part.get_content() if part.get_content_maintype() != "text"
                                 else part.get_content().encode("utf-8"))
        db.execute("INSERT INTO Attachments (MailID, DisplayName, Filename, Path) VALUES (?, ?, ?, ?)",
                   (mail_id, display, filename, entry))


def add_folder(db, zips, path, parent_id, root_id, out_dir):
    folder_id = db.execute("INSERT INTO Folders (ParentID, RootID, Name) VALUES (?, ?, ?)",
                           (parent_id, root_id or 0, os.path.basename(path))).lastrowid
    if root_id is None:
        root_id = folder_id
        db.execute("UPDATE Folders SET RootID = ? WHERE FolderID = ?", (root_id, folder_id))
    for entry in sorted(os.listdir(path)):
        full = os.path.join(path, entry)
        if os.path.isdir(full):
            add_folder(db, zips, full, folder_id, root_id, out_dir)
        elif entry.lower().endswith(".eml"):
            add_mail(db, zips, folder_id, full, out_dir)


def export(mail_dir, out_dir):
    os.makedirs(out_dir, exist_ok=True)
    for old in os.listdir(out_dir):
        if old == "MailData.db" or re.fullmatch(r"Attachments\.\d+\.zip", old):
            os.remove(os.path.join(out_dir, old))
    db = sqlite3.connect(os.path.join(out_dir, "MailData.db"))
    with open(SCHEMA, encoding="utf-8") as f:
        db.executescript(f.read())
    zips = {}
    for entry in sorted(os.listdir(mail_dir)):
        if os.path.isdir(os.path.join(mail_dir, entry)):
            add_folder(db, zips, os.path.join(mail_dir, entry), None, None, out_dir)
    for z in zips.values():
        z.close()
    mails = db.execute("SELECT Count(*) FROM Mails").fetchone()[0]
    db.execute("INSERT INTO IntCheck (CheckValue, Version) VALUES (?, ?)", (mails * 5 - 13, VERSION))
    db.commit()
    db.close()
    return mails


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    count = export(sys.argv[1], sys.argv[2])
    print("%d mails written to %s" % (count, os.path.join(sys.argv[2], "MailData.db")))
