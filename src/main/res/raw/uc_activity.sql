CREATE TABLE IF NOT EXISTS activity (_id INTEGER PRIMARY KEY, request_id INTEGER, activity_code INTEGER, activity_type TEXT, activity_detail TEXT, activity_date INTEGER)
