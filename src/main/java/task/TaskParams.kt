package task

/**
 * バックグラウンドタスク（AsyncTask）の Params / Result 型引数として使う型。
 * タスクは結果をフィールドに保持してリスナーへ渡すため、この型の値は作られず常に null が返る。
 */
class TaskParams
