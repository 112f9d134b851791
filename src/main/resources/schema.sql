-- MailData.db, the mail store that the desktop exporter writes and the app reads.
-- A root folder has a NULL ParentID and is its own RootID. SentDate is 'yyyy-MM-dd HH:mm:ss'.
-- Importance: 0 low, 1 normal, 2 high. Recipients.Type: 1 To, 2 Cc, 3 Bcc.
-- Attachments.Path names the entry inside Attachments.<FolderID>.zip beside the database.
-- IntCheck holds one row: CheckValue = number of mails * 5 - 13, and the format Version (120).
CREATE TABLE Folders (
    FolderID INTEGER PRIMARY KEY,
    ParentID INTEGER REFERENCES Folders (FolderID),
    RootID INTEGER NOT NULL,
    Name TEXT NOT NULL
);
CREATE TABLE Mails (
    MailID INTEGER PRIMARY KEY,
    FolderID INTEGER NOT NULL REFERENCES Folders (FolderID),
    Name TEXT NOT NULL,
    Email TEXT NOT NULL,
    Subject TEXT,
    SentDate TEXT NOT NULL,
    Body TEXT NOT NULL,
    BodyText TEXT,
    Importance INTEGER NOT NULL DEFAULT 1
);
CREATE TABLE Recipients (
    MailID INTEGER NOT NULL REFERENCES Mails (MailID),
    Name TEXT NOT NULL,
    Email TEXT,
    Type INTEGER NOT NULL
);
CREATE TABLE ReplyRecipients (
    MailID INTEGER NOT NULL REFERENCES Mails (MailID),
    Email TEXT NOT NULL
);
CREATE TABLE Attachments (
    AttachID INTEGER PRIMARY KEY,
    MailID INTEGER NOT NULL REFERENCES Mails (MailID),
    DisplayName TEXT,
    Filename TEXT NOT NULL,
    Path TEXT NOT NULL
);
CREATE TABLE IntCheck (
    CheckValue INTEGER NOT NULL,
    Version INTEGER NOT NULL
);
